package com.ixsafen.otternotefive

/** 暂存一次进行中的保存请求。 */
data class PendingSaveRequest<T>(
  val result: T,
  val sourcePath: String,
  val sourceLength: Long,
  val requestCode: Int,
)
