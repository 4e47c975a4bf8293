/*
 * Holds the mutable state of one sync run: flags that steer the run, sets of file and media uuids
 * it has touched, the updated GeoPackage features, the last synced portfolio revision, and failure
 * details. Every field is read or written through its own accessor, with add methods for the two
 * uuid sets; isFailed and getFailure are the only members marked ScriptCallable.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTask;

public class SyncStatus implements CCPSLoadable {
   
    private boolean shouldCache = false;
    private boolean newMarkerMedia = false;
    /**
     * Starts true, unlike the other flags, so a caller that does not want the portfolio revision
     * updated must clear it explicitly.
     */
    private boolean updatePortfolioRevision = true;
    /**
     * The uuid sets start empty so addFileUuid and addMediaUuid work without setup; passing null
     * to their setters makes later adds throw a NullPointerException.
     */
    private Set<String> fileUuids = new HashSet<String>();
    private Set<String> mediaUuids = new HashSet<String>();
    /**
     * No initializer, so this stays null until setUpdatedGpkgFeatures is called and readers must
     * handle null.
     */
    private Set<String> updatedGpkgFeatures;
    private UUID lastSyncedPortfolioRevision = null;

    /**
     * failed and failure are set separately; setting one never changes the other.
     */
    private boolean failed = false;
    private String failure;
    private ProgressTask progressTask;

    /**
     * Leaves progressTask null and shouldCache false.
     */
    public SyncStatus() {}
    
    public SyncStatus(ProgressTask progressTask, boolean shouldCache) {
        this.progressTask = progressTask;
        this.shouldCache = shouldCache;
    }
    
    public boolean isShouldCache() {
        return shouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public ProgressTask getProgressTask() {
        return progressTask;
    }

    public void setProgressTask(ProgressTask progressTask) {
        this.progressTask = progressTask;
    }

    public boolean isNewMarkerMedia() {
        return newMarkerMedia;
    }

    public void setNewMarkerMedia(boolean newMarkerMedia) {
       this.newMarkerMedia = newMarkerMedia;
    }

    public Set<String> getFileUuids() {
        return fileUuids;
    }

    /**
     * Stores the given set itself, so later addFileUuid calls also change the caller's set.
     */
    public void setFileUuids(Set<String> fileUuids) {
        this.fileUuids = fileUuids;
    }
    
    public Set<String> getMediaUuids() {
        return mediaUuids;
    }

    public void setMediaUuids(Set<String> mediaUuids) {
        this.mediaUuids = mediaUuids;
    }    
    
    public void addFileUuid(String uuid) {
        fileUuids.add(uuid);
    }
    
    public void addMediaUuid(String uuid) {
        mediaUuids.add(uuid);
    }

    public boolean isUpdatePortfolioRevision() {
        return updatePortfolioRevision;
    }

    public void setUpdatePortfolioRevision(boolean updatePortfolioRevision) {
        this.updatePortfolioRevision = updatePortfolioRevision;
    }

    public Set<String> getUpdatedGpkgFeatures() {
        return updatedGpkgFeatures;
    }

    public void setUpdatedGpkgFeatures(Set<String> updatedGpkgFeatures) {
        this.updatedGpkgFeatures = updatedGpkgFeatures;
    }

    public UUID getLastSyncedPortfolioRevision() {
        return lastSyncedPortfolioRevision;
    }

    public void setLastSyncedPortfolioRevision(UUID lastSyncedPortfolioRevision) {
        this.lastSyncedPortfolioRevision = lastSyncedPortfolioRevision;
    }
    
    @ScriptCallable
    public boolean isFailed() {
        return failed;
    }
    
    public void setFailed(boolean failed) {
        this.failed = failed;
    }
    
    @ScriptCallable
    public String getFailure() {
        return failure;
    }
    
    public void setFailure(String failure) {
        this.failure = failure;
    }
}
