/*
 * Exception for a server reply lacking complete new-version roll data.
 */
package cn.obvonex.fabric.inspection.domain

class InspectionContractError :
    IllegalStateException("服务端未返回新版完整卷数据，本机请求已保留，不能认定保存成功")
