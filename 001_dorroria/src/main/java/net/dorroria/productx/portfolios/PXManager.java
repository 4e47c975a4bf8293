/*
 * Static helpers that fetch portfolio data as JSON from the shared host constant. getMeetings
 * builds Meeting objects and can filter them by a case-insensitive title prefix. updateContacts
 * replaces a portfolio's portfolio, personal and system contact lists from one response. Both
 * methods log failures and do not rethrow them.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.productx.contacts.Contact;
import net.dorroria.productx.portfolios.meetings.Meeting;

import org.json.JSONArray;
import org.json.JSONObject;

public class PXManager implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    @ScriptCallable
    public static List<Meeting> getMeetings(Long portfolioId, String filter) {

        List<Meeting> meetings = new ArrayList<>();

        try {

            // A null id returns an empty list without making a request.
            if (portfolioId == null) {
                return meetings;
            }

            // Example: portfolio 7 is fetched from /wes/px/pf/7/meetings.
            JSONArray meetingsArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/pf/" + portfolioId + "/meetings");

            if (meetingsArray != null) {

                for (int i = 0; i < meetingsArray.length(); i++) {
                    Meeting meeting = new Meeting(meetingsArray.getJSONObject(i));

                    // A null filter keeps every meeting. Otherwise the prefix test ignores case,
                    // so the filter "pro" keeps a meeting titled "Project review".
                    if (filter == null || meeting.getTitle().toLowerCase().startsWith(filter.toLowerCase())) {
                        meetings.add(meeting);
                    }
                }
            }

            return meetings;

        } catch (Exception e) {
            LOG.error(PXManager.class, "Unable to retrieve porfolio meetings for portfolio " + portfolioId, e);
            // The same list is returned after an exception, so the caller gets the meetings parsed
            // before the failure.
            return meetings;
        }
    }

    @ScriptCallable
    public static void updateContacts(Portfolio portfolio) {
        try {

            // When the portfolio is null or the device is offline, the method returns without a
            // request and the existing contacts stay as they are.
            if (portfolio == null || !NetworkStatus.getInstance().isOnline()) {
                return;
            }

            JSONObject contacts = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/pf/" + portfolio.getId() + "/contacts");

            if (contacts == null) {
                return;
            }

            // Each key that is present replaces the matching list in full, and an absent key
            // leaves that list unchanged. An exception partway through keeps any lists already
            // replaced.
            if (contacts.has("portfolio")) {
                JSONArray contactArray = contacts.getJSONArray("portfolio");

                List<Contact> portfolioContacts = new ArrayList<>();

                for (int i = 0; i < contactArray.length(); i++) {
                    portfolioContacts.add(new Contact(contactArray.getJSONObject(i)));
                }


                portfolio.setPortfolioContacts(portfolioContacts);
            }

            if (contacts.has("personal")) {
                JSONArray contactArray = contacts.getJSONArray("personal");

                List<Contact> portfolioContacts = new ArrayList<>();

                for (int i = 0; i < contactArray.length(); i++) {
                    portfolioContacts.add(new Contact(contactArray.getJSONObject(i)));
                }


                portfolio.setPersonalContacts(portfolioContacts);
            }

            if (contacts.has("system")) {
                JSONArray contactArray = contacts.getJSONArray("system");

                List<Contact> portfolioContacts = new ArrayList<>();

                for (int i = 0; i < contactArray.length(); i++) {
                    portfolioContacts.add(new Contact(contactArray.getJSONObject(i)));
                }


                portfolio.setSystemContacts(portfolioContacts);
            }

        } catch (Exception e) {
            LOG.error(PXManager.class, "Unable to retrieve porfolio meetings for portfolio " + portfolio.getId(), e);
        }
    }
}
