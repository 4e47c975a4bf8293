/*
 * Carries a change file's media UUIDs and ordered changes, and gives empty collections in place of
 * null so callers can iterate without null checks.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ApplyChangeFileDTO {

    Set<String> mediaUuids;
    LinkedList<Change> changes;
    
    
    public ApplyChangeFileDTO(Set<String> mediaUuids, LinkedList<Change> changes) {
        this.mediaUuids = mediaUuids;
        this.changes = changes;
    }


    public Set<String> getMediaUuids() {
        
        // The empty set is new on each call and is not stored, so adding to it does not change
        // this object.
        if(this.mediaUuids == null) {
            // changefile with no media files
            return new HashSet<String>();
        }
        
        return this.mediaUuids;
    }


    public LinkedList<Change> getChanges() {

        if(this.changes == null) {
            // changefile with no changes
            return new LinkedList<Change>();
        }
        
        return this.changes;
    }
    
}
