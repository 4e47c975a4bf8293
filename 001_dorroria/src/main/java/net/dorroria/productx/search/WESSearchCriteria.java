package net.dorroria.productx.search;

import java.util.Date;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.observations.Observation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Web Events Service specific search criteria.
 */
public class WESSearchCriteria extends SearchCriteria implements CCPSLoadable, ConvertibleToJSON {

    private List<Object> collections;
    private Integer numResults;
    private String isoDuration;
    private Date rangeStart;
    private Date rangeEnd;

    /**
     * @return the collections
     */
    public List<Object> getCollections() {
        return collections;
    }

    /**
     * @param collections Restrict search results to the specified list of collections.
     */
    @ScriptCallable
    public void setCollections(List<Object> collections) {
        this.collections = collections;
    }

    public String getIsoDuration() {
		return isoDuration;
	}

    /**
     * @param isoDuration ISO8601 duration value for search results.
     */
    @ScriptCallable
	public void setIsoDuration(String isoDuration) {
		this.isoDuration = isoDuration;
	}

	public Integer getNumResults() {
		return numResults;
	}

    /**
     * @param numResults the number of results to return for this query
     */
    @ScriptCallable
    public void setNumResults(Integer numResults) {
        this.numResults = numResults;
    }

	public Date getRangeStart() {
		return rangeStart;
	}

    /**
     * @param rangeStart Beginning range timestamp for search results.
     */
    @ScriptCallable
	public void setRangeStart(Date rangeStart) {
		this.rangeStart = rangeStart;
	}

	public Date getRangeEnd() {
		return rangeEnd;
	}

    /**
     * @param rangeEnd Ending range timestamp for search results.
     */
    @ScriptCallable
	public void setRangeEnd(Date rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

    /**
     * Only the area of interest, duration and time range go into this filter. Collections and
     * result count are sent by the runner as separate query parameters.
     */
    public JSONObject asJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// The area of interest is sent under the key "within".
		if (this.getAoi() != null) {
			JSONObject aoiJSON = getAoi().asJSON();
			jsonObject.put("within", aoiJSON);
		}

		if (isoDuration != null) {
			jsonObject.put("duration",  isoDuration);
		}

		// The formatter is a shared static, so formatting happens under a lock on it to serialize
		// use across threads.
		synchronized (Observation.ISO_DATE_FORMAT) {
			if (rangeStart != null) {
				jsonObject.put("rangeStart", Observation.ISO_DATE_FORMAT.format(rangeStart));
			}
			if (rangeEnd != null) {
				jsonObject.put("rangeEnd", Observation.ISO_DATE_FORMAT.format(rangeEnd));
			}
		}

		// Returns null rather than an empty object when nothing is set, which makes the runner
		// leave out the filter parameter.
		return (jsonObject.length() > 0? jsonObject : null);
	}
}
