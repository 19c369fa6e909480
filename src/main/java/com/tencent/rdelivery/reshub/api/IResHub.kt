package com.tencent.rdelivery.reshub.api

import com.tencent.rdelivery.RDelivery
import com.tencent.rdelivery.listener.AddExperienceListResultListener
import com.tencent.rdelivery.listener.FullReqResultListener
import com.tencent.rdelivery.listener.MultiKeysReqResultListener

/**
 * RDelivery Resource Hub Client API.
 */
interface IResHub {

    /**
     * Set the listener notified when resources are refreshed.
     *
     * @see [IResRefreshListener]
     */
    fun setResRefreshListener(listener: IResRefreshListener)

    /**
     * Clear the resource refresh listener and stop listening for updates.
     */
    fun clearResRefreshListener()

    /**
     * Set an interceptor to block remote resource load requests.
     */
    fun setRemoteLoadInterceptor(interceptor: IRemoteLoadInterceptor)

    /**
     * Remove the interceptor for remote resource loading.
     */
    fun clearRemoteLoadInterceptor()

    /**
     * [Debug API] Add the currently logged-in user to the experiment list.
     *
     * @param qrCodeContent QR Code content scanned when adding to the experiment list.
     */
    fun addUserToExperienceList(
        qrCodeContent: String,
        customIDType: String? = null,
        customIDValue: String? = null,
        listener: AddExperienceListResultListener? = null
    )

    /**
     * Get a resource by specifying its ID.
     * This method will return the current locally used resource. If the [validateResFile] parameter is set to true, it will check whether the resource exists.
     * If you always want to read the latest cache, please use the [getLatest] method.
     * @return Returned resource type: [IRes].
     * @see [LocalResStatus]
     */
    fun get(resId: String, validateResFile: Boolean = true): IRes?

    /**
     * Get a resource by specifying its ID. This method always returns the latest resource information cached locally.
     * @return Returned resource type: [IRes].
     * @see [LocalResStatus]
     */
    fun getLatest(resId: String, validateResFile: Boolean = true): IRes?

    /**
     * Get a resource by specifying its ID and the delivery task ID.
     * @param resId Resource ID.
     * @param taskId Delivery task ID.
     * @return Returned resource type: [IRes].
     * @see [LocalResStatus]
     */
    fun getSpecific(resId: String, taskId: Long, validateResFile: Boolean = true): IRes?

    /**
     * Get the status of a resource.
     *
     * @param resId Resource ID.
     * @return Resource status.
     */
    fun getStatus(resId: String): LocalResStatus

    /**
     * Load a resource by resource ID.
     * @param resId Resource ID, i.e., resource type ID on the platform.
     * @param callback Load result callback [IResCallback].
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IResCallback.onLoadSuccess]
     */
    fun load(resId: String, callback: IResCallback, validateResFile: Boolean = true)

    /**
     * Load the latest version of a resource by resource ID, without forcing a remote config request.
     */
    fun loadLatest(resId: String, callback: IResCallback?) {
        // The explicit false is required. A two-argument call would resolve back to this same
        // overload and recurse forever. Passing the flag selects the overload that accepts a
        // nullable callback.
        loadLatest(resId, callback, false)
    }

    /**
     * Load the latest version of a resource by resource ID.
     * @param forceRequestRemoteConfig Whether to force fetching new resource information. Defaults to false.
     */
    fun loadLatest(resId: String, callback: IResCallback?, forceRequestRemoteConfig: Boolean = false)

    /**
     * Load a resource by resource ID. Directly fetch the latest resource configuration information from remote.
     * @param resId Resource ID, i.e., resource type ID on the platform.
     * @param callback Load result callback [IResCallback].
     * @param forceRequestRemoteConfig Whether to force fetching new resource information. Defaults to false.
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IResCallback.onLoadSuccess]
     */
    fun loadLatest(
        resId: String,
        callback: IResCallback,
        forceRequestRemoteConfig: Boolean = false,
        validateResFile: Boolean = true
    )

    /**
     * Load a resource by resource ID and specific task ID.
     * @param resId Resource ID, i.e., resource type ID on the platform.
     * @param callback Load result callback [IResCallback].
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IResCallback.onLoadSuccess]
     */
    fun loadSpecific(resId: String, taskId: Long, callback: IResCallback, validateResFile: Boolean = true)

    /**
     * Preload the latest version of a resource by resource ID.
     *
     * @param resId Resource ID, i.e., resource type ID on the platform.
     * @param callback Load result callback [IResCallback].
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IResCallback.onLoadSuccess]
     * @see [IResCallback.onLoadFailed]
     */
    fun preloadLatest(resId: String, callback: IResCallback, validateResFile: Boolean = true)

    /**
     * Batch load resources by resource ID.
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IBatchCallback.onBatchLoadSuccess]
     */
    fun batchLoad(ids: Set<String>, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * Batch load the latest versions of resources by resource ID.
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IBatchCallback.onBatchLoadSuccess]
     */
    fun batchLoadLatest(ids: Set<String>, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * Batch preload the latest versions of resources by resource ID.
     *
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IBatchCallback.onBatchLoadSuccess]
     */
    fun batchPreloadLatest(ids: Set<String>, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * Batch load resources by resource ID and task ID.
     * The key in the Map is the resource ID, and the value is the task ID.
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @see [IBatchCallback.onBatchLoadSuccess]
     */
    fun batchLoadSpecific(resAndTaskIds: Map<String, Long>, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * Cancel the download by resource ID.
     *
     * @param resId Resource ID.
     * @return Whether the resource download was canceled.
     */
    fun cancelDownloading(resId: String): Boolean

    /**
     * Delete a resource by specifying its ID.
     *
     * @param resId Resource ID.
     */
    fun deleteRes(resId: String)

    /**
     * Delete a resource by specifying its ID, optionally delaying file deletion.
     *
     * @param resId Resource ID.
     * @param pendingDeleteResFile Whether to delay deleting the resource file. Defaults to false.
     */
    fun deleteResWithDelayOption(resId: String, pendingDeleteResFile: Boolean = false)

    /**
     * Delete a resource.
     *
     * @param res Resource unit [IRes].
     */
    fun deleteRes(res: IRes)

    /**
     * Delete a specified task of a specified resource by specifying its resource ID and the task ID to delete.
     *
     * @param resId Resource ID.
     * @param taskId Task ID to delete.
     */
    fun deleteSpecificTaskRes(resId: String, taskId: Long)

    /**
     * Delete all resources.
     */
    fun deleteAll()

    /**
     * Get the server time of the last full request.
     */
    fun getLastFullRequestServerTime(): Long

    /**
     * Get the server time of the last request for the specified key.
     *
     * @param key Resource ID.
     */
    fun getLastRequestServerTime(key: String): Long

    /**
     * Get the preset resource configuration of the specified resource ID.
     *
     * @param resId Resource ID.
     */
    fun getPresetResConfig(resId: String): IRes

    /**
     * Get the fetched resource configuration of the specified resource ID.
     *
     * @param resId Resource ID.
     */
    fun getFetchedResConfig(resId: String): IRes

    /**
     * Actively request the full remote resource configuration.
     *
     * @param listener Remote resource configuration result listener [FullReqResultListener].
     */
    fun requestFullRemoteResConfig(listener: FullReqResultListener? = null)

    /**
     * Set the listener for full resource configuration updates.
     *
     * @param listener [FullReqResultListener]
     */
    fun setFullResConfigUpdateListener(listener: FullReqResultListener)

    /**
     * Fetch the remote configuration of a resource by ID.
     *
     * @param resId Resource ID.
     * @param callback Result callback.
     */
    fun fetchResConfig(resId: String, callback: IResCallback)

    /**
     * Batch fetch remote resource configurations by scene ID.
     *
     * @param sceneId Scene ID.
     * @param batchCallback Batch remote request results.
     */
    fun batchFetchResConfigByScene(sceneId: Long, batchCallback: IBatchCallback)

    /**
     * Batch fetch remote resource configurations by resource IDs.
     *
     * @param ids Resource ID set.
     * @param batchCallback Batch remote request results.
     */
    fun batchFetchResConfig(ids: Set<String>, batchCallback: IBatchCallback)

    /**
     * Batch load resources by scene ID.
     *
     * @param sceneId Scene ID.
     * @param batchCallback Batch load results.
     */
    fun batchLoadByScene(sceneId: Long, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * Batch load the latest versions of resources by scene ID.
     * @param sceneId Scene ID.
     * @param validateResFile Whether to check if the resource file is intact when obtaining the resource [IRes].
     * @param batchCallback Batch load results.
     */
    fun batchLoadLatestByScene(sceneId: Long, batchCallback: IBatchCallback, validateResFile: Boolean = true)

    /**
     * [Debug API] Get the SubTaskTags of hit experiments.
     */
    fun getHitSubTaskTags(): String

    /**
     * Actively request the remote resource configuration of multiple resource IDs.
     *
     * @param keys Resource IDs.
     * @param listener Callback [MultiKeysReqResultListener].
     */
    fun requestMultiRemoteResConfig(keys: List<String>, listener: MultiKeysReqResultListener)

    /**
     * Check if the resource files of the given resource are intact.
     * @param res The resource unit to check [IRes].
     * @return Whether the resource files are intact.
     */
    fun isResFileValid(res: IRes): Boolean

    /**
     * [For Reporting] Report successful download of a resource.
     * @param resId Resource ID.
     * @param taskId Resource task ID.
     * @param version Resource version.
     */
    fun reportResDownloaded(resId: String, taskId: String, version: Int)

    /**
     * [For Reporting] Report successful loading of a resource.
     * @param resId Resource ID.
     * @param taskId Resource task ID.
     * @param version Resource version.
     */
    fun reportResLoaded(resId: String, taskId: String, version: Int)

    /**
     * [For Reporting] Report that a resource was pulled.
     * @param resId Resource ID.
     * @param taskId Resource task ID.
     * @param version Resource version.
     */
    fun reportResPulled(resId: String, taskId: String, version: Int)

    /**
     * Update a custom property.
     *
     * @param key Attribute name.
     * @param value Attribute value.
     */
    fun updateCustomProperties(key: String, value: String)

    /**
     * Get the internally used RDelivery instance.
     */
    fun getRDeliveryInstance(): RDelivery?
}
