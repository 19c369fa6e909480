/*
 * Adds batch lookups to IResHub: each variant hands its ids to batchResOperate, which drops empty
 * ids, runs the per-id getter and keeps only non-null results keyed by id.
 */
package com.tencent.rdelivery.reshub.api

fun IResHub.batchGet(ids: Set<String>): Map<String, IRes> = batchResOperate(ids) { resId ->
    this.get(resId)
}

/**
 * The `!!` holds because every id passed in is a key of resAndTaskIds, whose values are non-null.
 */
fun IResHub.batchGetSpecific(resAndTaskIds: Map<String, Long>): Map<String, IRes> =
    batchResOperate(resAndTaskIds.keys) { resId ->
    this.getSpecific(resId, resAndTaskIds[resId]!!)
}

fun IResHub.batchGetLatest(ids: Set<String>): Map<String, IRes> = batchResOperate(ids) { resId ->
    this.getLatest(resId)
}

private fun IResHub.batchResOperate(ids: Set<String>, operate: IResHub.(String) -> IRes?): Map<String, IRes> {
    val resultMap = HashMap<String, IRes>()
    val filteredIds = ids.filterEmptyString()
    if (filteredIds.isEmpty()) {
        return resultMap
    }
    filteredIds.forEach {
        val res = operate(it)
        // Ids whose getter returns null are left out of the map, not mapped to null.
        if (res != null) {
            resultMap[it] = res
        }
    }
    return resultMap
}

/**
 * 过滤掉集合中为空的字符串
 */
fun Set<String>.filterEmptyString(): Set<String> {
    val result = HashSet<String>()
    forEach {
        if (it.isNotEmpty()) {
            result.add(it)
        }
    }
    return result
}
