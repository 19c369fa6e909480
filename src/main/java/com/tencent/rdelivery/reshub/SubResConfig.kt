/*
 * Derives a named sub-resource's local path by joining the parent ResConfig's local path with the
 * name.
 */
package com.tencent.rdelivery.reshub

import com.tencent.rdelivery.reshub.api.ISubRes
import com.tencent.rdelivery.reshub.util.joinPath

class SubResConfig(
    private val name: String,
    private val inRes: ResConfig
) : ISubRes {

    override val localPath: String
        get() {
            val inResPath = inRes.local
            // A missing or empty parent path gives an empty string, not a bare name.
            return if (inResPath.isNullOrEmpty())
                ""
            else
                computePath(inResPath)
        }

    private fun computePath(inResPath: String): String = joinPath(inResPath, name)
}
