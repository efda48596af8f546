// Stand-in for the GDT ad SDK's error (an ad service, not rebuilt).
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
