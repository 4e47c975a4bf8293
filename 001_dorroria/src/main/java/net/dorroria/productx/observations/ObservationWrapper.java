/*
 * Holds one buffered observation together with its sharing targets and an optional script
 * callback, which ObservationSender runs after a successful upload.
 */
package net.dorroria.productx.observations;

import java.util.ArrayList;

import net.dorroria.ccps.script.function.Functions;
import net.dorroria.observations.Observation;

/**
 * The target list is the batching key in ObservationSender, and null means shared globally.
 */
class ObservationWrapper {

    private Observation observation;
    private ArrayList<String> sharingTargetsList;
    private String successCallbackFunction;
    private Object[] successFunctionArgs;

    public ObservationWrapper(Observation observation, ArrayList<String> sharingTargetsList, String successCallbackFunction, Object[] successFunctionArgs) {
        this.observation = observation;
        this.sharingTargetsList = sharingTargetsList;
        this.successCallbackFunction = successCallbackFunction;
        this.successFunctionArgs = successFunctionArgs;
    }

    public Observation getObservation() {
        return observation;
    }

    public ArrayList<String> getSharingTargetsList() {
        return sharingTargetsList;
    }

    /**
     * Calls the named script function with the stored arguments; when no function name was given,
     * it does nothing.
     */
    public void success() {
        if (successCallbackFunction != null) {
            Functions.callFunction(successCallbackFunction, successFunctionArgs);
        }
    }
}
