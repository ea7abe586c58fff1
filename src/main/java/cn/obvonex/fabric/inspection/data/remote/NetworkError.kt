package cn.obvonex.fabric.inspection.data.remote

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// 把网络异常映射成友好的中文提示
fun Throwable.friendlyMessage(): String = when (this) {
    is SocketTimeoutException -> "网络较慢或已断开，请检查车间网络后重试"
    is UnknownHostException, is ConnectException -> "连不上服务器，请检查车间网络"
    is IOException -> "网络异常，请检查车间网络后重试"
    else -> message ?: "操作失败，请重试"
}
