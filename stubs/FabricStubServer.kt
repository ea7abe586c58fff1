// Stands in for the app's REST back end (ApiService and UpdateService), which can't be had here:
// state in memory, answers computed from it, served over HTTP on a free loopback port.
package cn.obvonex.fabric.inspection.stub

import cn.obvonex.fabric.inspection.data.model.AppVersion
import cn.obvonex.fabric.inspection.data.model.CompanyUser
import cn.obvonex.fabric.inspection.data.model.CompleteRollResult
import cn.obvonex.fabric.inspection.data.model.DefectDict
import cn.obvonex.fabric.inspection.data.model.DefectRecord
import cn.obvonex.fabric.inspection.data.model.ImportPresetResult
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.domain.Scoring
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class FabricStubServer {
    private class Refused(message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val gson = Gson()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var port = 0
    private var clock = 0L
    private var nextId = 1L
    private var offered: AppVersion? = null
    private val company = StubSeed.company()
    private val users = StubSeed.users
    private val tokens = mutableMapOf<String, Long>()
    private val smsCodes = mutableMapOf<String, String>()
    private val created = mutableMapOf<String, Long>()
    private val tasks = mutableMapOf<Long, QualityTask>()
    private val rolls = mutableMapOf<Long, InspectionRoll>()
    private val defects = mutableMapOf<Long, DefectDict>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private val log = mutableListOf<String>()
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    private val apk = ByteArray(64 * 1024) { (it * 31 + 7).toByte() }

    /** Valid once started; the same across stop() and start(). */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    @Synchronized
    fun start(): FabricStubServer {
        if (server != null) return this
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        // A held answer must not stop the others, so each request has a thread of its own.
        s.executor = Executors.newCachedThreadPool()
        s.start()
        port = s.address.port
        server = s
        return this
    }

    // The lock is released before stopping, since HttpServer.stop waits for a running handler.
    fun stop() {
        synchronized(this) { server.also { server = null } }?.stop(0)
    }

    // Test hooks.
    @Synchronized fun openInspectionModule(companyId: Long = StubSeed.COMPANY_ID) {
        check(companyId == company.id) { "unknown company $companyId" }
        company.extraFeatures += "inspection_system"
    }

    @Synchronized fun smsCode(mobile: String): String? = smsCodes[mobile]

    @Synchronized fun revokeTokens(userId: Long) {
        tokens.values.removeAll { it == userId }
    }

    /** Answers to requests whose query contains [query] wait until the returned latch is released. */
    fun hold(query: String): CountDownLatch = CountDownLatch(1).also { holds[query] = it }

    /** "METHOD /path" of every request received, oldest first. */
    val requests: List<String> get() = synchronized(this) { log.toList() }

    @Synchronized fun task(id: Long): QualityTask? = tasks[id]

    @Synchronized fun roll(id: Long): InspectionRoll? = rolls[id]

    @Synchronized fun upload(url: String): ByteArray? = uploads[url]

    /** Stores the template as a new task with its own id, sn, ct and ut; a blank status becomes pending. */
    @Synchronized fun createTask(template: QualityTask = QualityTask()): QualityTask {
        val id = nextId++
        val now = tick()
        val sn = "QT%s%04d".format(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), id)
        return template.copy(id = id, sn = sn, status = template.status.ifBlank { "pending" }, ct = now, ut = now)
            .also { tasks[id] = it }
    }

    /** Stores the template as a pending roll of the task; roll number 0 takes the next one. */
    @Synchronized fun createRoll(taskId: Long, template: InspectionRoll = InspectionRoll()): InspectionRoll {
        val task = tasks[taskId] ?: refuse("质检任务不存在")
        val number = template.rollNumber.takeIf { it > 0 }
            ?: (rolls.values.filter { it.qualityTaskId == taskId }.maxOfOrNull { it.rollNumber } ?: 0) + 1
        return scored(
            template.copy(id = nextId++, sn = "%s-%03d".format(task.sn, number), qualityTaskId = taskId,
                rollNumber = number, status = "pending", grade = "", ct = tick()),
        )
    }

    /** Changes a roll behind the app's back: points are recomputed and ut advances. */
    @Synchronized fun changeRoll(rollId: Long, change: (InspectionRoll) -> InspectionRoll): InspectionRoll =
        scored(change(rolls[rollId] ?: refuse("卷不存在")))

    @Synchronized fun completeRoll(rollId: Long): CompleteRollResult = complete(rolls[rollId] ?: refuse("卷不存在"))

    /** By default the installed version (1, "1.0") is offered, so nothing is newer. */
    @Synchronized fun offerVersion(versionCode: Int, versionName: String, forceUpdate: Boolean = false, changelog: String = "") {
        offered = AppVersion(versionCode = versionCode, versionName = versionName, changelog = changelog, forceUpdate = forceUpdate)
    }

    @Synchronized fun importPreset(presetKey: String): ImportPresetResult {
        val preset = StubSeed.presets[presetKey] ?: refuse("未知的预设：$presetKey")
        val added = preset.count { addDefect(it) != null }
        return ImportPresetResult(added, preset.size - added, preset.size)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            holds.forEach { (query, latch) -> if (query in ex.requestURI.rawQuery.orEmpty()) latch.await() }
            synchronized(this) {
                log += "${ex.requestMethod} ${ex.requestURI.path}"
                try {
                    route(ex, ex.requestURI.path.removePrefix("/api/"), raw)
                } catch (e: Refused) {
                    json(200, fail(e.message.orEmpty()))
                }
            }
        } catch (e: Exception) {
            json(500, fail(e.toString(), 500))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange, path: String, raw: ByteArray): Reply {
        val q = query(ex.requestURI.rawQuery)
        val body = runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
        // The update check and download come before sign-in, so they need no session.
        when (path) {
            VERSION_PATH -> return Reply(200, gson.toJson(version()).toByteArray())
            APK_PATH -> return Reply(200, apk, "application/vnd.android.package-archive")
            "login" -> return json(200, login(body))
            "user/sendTextCode" -> return json(200, sendCode(body))
        }
        val user = caller(ex) ?: return json(401, fail("登录已失效，请重新登录", 401))
        val key = ex.requestHeaders.getFirst("X-Idempotency-Key")
        return json(200, when (path) {
            "userCompanyInfo" -> ok(mapOf("ownerId" to company.ownerId, "extraFeatures" to company.extraFeatures.toList(), "permissions" to user.permissions))
            "company_user/list" -> ok(page(users.filter { it.companyId == user.companyId }.map { CompanyUser(it.id, it.name, "", it.department) }, q))
            "quality_task/list" -> ok(page(tasks.values.filter { t ->
                (q["status"] ?: t.status) == t.status &&
                    (q["assignedTo"] ?: "${t.assignedTo}") == "${t.assignedTo}" &&
                    (q["keywords"]?.let { k -> listOf(t.sn, t.productName, t.productCode, t.color, t.vatNumber).any { it.contains(k, true) } } ?: true)
            }.sortedWith(compareByDescending<QualityTask> { it.ct }.thenByDescending { it.id }), q))
            "quality_task/getInfo" -> ok(mapOf("task" to (tasks[q.id()] ?: refuse("任务不存在"))))
            "quality_task/add" -> created["task:$key"]?.let { ok(tasks[it]) } ?: addTask(body, key)
            "inspection_roll/list" -> ok(page(rolls.values.filter {
                "${it.qualityTaskId}" == q["qualityTaskId"] && (q["status"] ?: it.status) == it.status && (q["grade"] ?: it.grade) == it.grade
            }.sortedBy { it.rollNumber }, q))
            "inspection_roll/getInfo" -> ok(rolls[q.id()] ?: refuse("卷不存在"))
            "inspection_roll/add" -> created["roll:$key"]?.let { ok(rolls[it]) } ?: addRoll(body, key)
            "inspection_roll/update" -> ok(applyDraft(body, body))
            "inspection_roll/complete" -> ok(complete(applyDraft(body, body.getAsJsonObject("draft") ?: JsonObject())))
            "file/uploadImageForSample" -> upload(ex.requestHeaders.getFirst("Content-Type"), raw)
            "defect_dict/list" -> {
                val type = q["productType"]
                ok(page(defects.values.filter { d -> d.applyTo.orEmpty().let { type == null || it.isEmpty() || type in it } }
                    .sortedWith(compareBy<DefectDict>({ it.sort }, { it.code })), q))
            }
            "defect_dict/add" -> gson.fromJson(body, DefectDict::class.java).let { d -> ok(addDefect(d) ?: refuse("编码「${d.code}」已存在")) }
            "defect_dict/update" -> {
                val d = gson.fromJson(body, DefectDict::class.java)
                if (d.id !in defects) refuse("条目不存在")
                if (defects.values.any { it.code == d.code && it.id != d.id }) refuse("编码「${d.code}」已存在")
                defects[d.id] = d
                ok(null)
            }
            "defect_dict/del" -> {
                defects.remove(body.long("id")) ?: refuse("条目不存在")
                ok(null)
            }
            "defect_dict/importPreset" -> ok(importPreset(body.str("presetKey").orEmpty()))
            else -> return json(404, fail("接口不存在：$path", 404))
        })
    }

    private fun caller(ex: HttpExchange): StubUser? {
        val h = ex.requestHeaders
        val userId = tokens[h.getFirst("token") ?: return null] ?: return null
        return users.firstOrNull { it.id == userId && h.getFirst("id") == "${it.id}" && h.getFirst("cid") == "${it.companyId}" }
    }

    private fun login(b: JsonObject): JsonObject {
        val mobile = b.str("Mobile").orEmpty()
        val email = b.str("email").orEmpty()
        val password = b.str("password").orEmpty()
        val user = if (password.isNotEmpty()) {
            users.firstOrNull { (if (email.isNotBlank()) it.email.equals(email, true) else it.mobile == mobile) && it.password == password }
                ?: refuse("账号或密码错误")
        } else {
            val code = b.str("verificationCode").orEmpty()
            users.firstOrNull { it.mobile == mobile && code.isNotEmpty() && smsCodes[mobile] == code } ?: refuse("验证码错误或已失效")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return ok(mapOf("token" to token, "id" to user.id, "companyId" to user.companyId, "name" to user.name,
            "mobile" to user.mobile, "companyName" to company.name))
    }

    // Prints the code as an SMS gateway would deliver it.
    private fun sendCode(b: JsonObject): JsonObject {
        val mobile = (b.str("mobile") ?: b.str("Mobile")).orEmpty()
        if (users.none { it.mobile == mobile }) refuse("该手机号未注册")
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[mobile] = code
        println("[短信] $mobile 验证码：$code")
        return ok(null)
    }

    private fun addTask(b: JsonObject, key: String?): JsonObject {
        val name = b.str("productName").orEmpty()
        if (name.isBlank() || name.length > 50) return notCreated("品名须为 1 至 50 个字")
        val task = createTask(gson.fromJson(b, QualityTask::class.java).copy(status = ""))
        if (key != null) created["task:$key"] = task.id
        return ok(task)
    }

    private fun addRoll(b: JsonObject, key: String?): JsonObject {
        if (b.long("qualityTaskId") !in tasks) return notCreated("质检任务不存在")
        val roll = createRoll(b.long("qualityTaskId"), gson.fromJson(b, InspectionRoll::class.java))
        if (key != null) created["roll:$key"] = roll.id
        return ok(roll)
    }

    // Applies the draft d only when b's expectedUt is the roll's current ut.
    private fun applyDraft(b: JsonObject, d: JsonObject): InspectionRoll {
        val roll = rolls[b.long("id")] ?: refuse("卷不存在")
        if (roll.status == "completed" || roll.status == "scrapped") refuse("此卷已完成，不能再修改")
        if (roll.ut != b.long("expectedUt")) refuse("此卷已在别处修改，请刷新后核对")
        val list = d.get("defects")?.takeIf { it.isJsonArray }?.let { gson.fromJson(it, Array<DefectRecord>::class.java).toList() }
        return scored(
            roll.copy(lengthM = d.num("lengthM") ?: roll.lengthM, weightKg = d.num("weightKg") ?: roll.weightKg,
                width = d.num("width") ?: roll.width, defects = list ?: roll.defectList, remark = d.str("remark") ?: roll.remark),
        )
    }

    private fun scored(r: InspectionRoll): InspectionRoll {
        val total = r.defectList.sumOf { it.points }.toDouble()
        return r.copy(lengthYd = r.lengthM * 1.0936, defects = r.defectList, totalPoints = total,
            pointsPer100m = Scoring.pointsPer100m(total, r.lengthM), pointsPer100y = Scoring.pointsPer100y(total, r.lengthM), ut = tick())
            .also { rolls[it.id] = it }
    }

    private fun complete(r: InspectionRoll): CompleteRollResult {
        if (r.status == "completed") refuse("此卷已完成")
        val task = tasks.getValue(r.qualityTaskId)
        val grade = Scoring.grade(r.pointsPer100m, task.levelAThreshold, task.levelBThreshold)
        val roll = r.copy(status = "completed", grade = grade, ut = tick()).also { rolls[it.id] = it }
        tasks[task.id] = task.copy(
            inspectedRolls = task.inspectedRolls + 1,
            inspectedQty = task.inspectedQty + roll.lengthM,
            gradeARolls = task.gradeARolls + (if (grade == "A") 1 else 0),
            gradeBRolls = task.gradeBRolls + (if (grade == "B") 1 else 0),
            gradeCRolls = task.gradeCRolls + (if (grade == "C") 1 else 0),
            ut = tick(),
        )
        return CompleteRollResult(grade, roll)
    }

    private fun upload(contentType: String?, raw: ByteArray): JsonObject {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        val part = String(raw, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
        if (boundary.isEmpty() || part == null) refuse("未收到文件")
        val ext = part.substringBefore("\r\n\r\n").substringAfter("filename=\"", "").substringBefore('"').substringAfterLast('.', "jpg")
        val url = "https://files.fabric.example/sample/${nextId++}.$ext"
        uploads[url] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return ok(mapOf("url" to url))
    }

    private fun addDefect(d: DefectDict): DefectDict? {
        if (d.code.isBlank() || d.name.isBlank()) refuse("编码和名称不能为空")
        if (defects.values.any { it.code == d.code }) return null
        return d.copy(id = nextId++).also { defects[it.id] = it }
    }

    private fun version(): AppVersion = (offered ?: AppVersion(versionCode = 1, versionName = "1.0")).copy(
        url = baseUrl + APK_PATH,
        fileSize = apk.size.toLong(),
        md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) },
    )

    private fun tick(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    private fun page(items: List<Any>, q: Map<String, String>): Map<String, Any> {
        val no = q["pageNo"]?.toIntOrNull() ?: 1
        val size = q["pageSize"]?.toIntOrNull() ?: items.size.coerceAtLeast(1)
        return mapOf("list" to items.drop((no - 1).coerceAtLeast(0) * size).take(size), "total" to items.size)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        .filterValues { it.isNotEmpty() }

    private fun Map<String, String>.id(): Long = this["id"]?.toLongOrNull() ?: 0L
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.num(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble
    private fun JsonObject.long(k: String): Long = get(k)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    private fun refuse(msg: String): Nothing = throw Refused(msg)

    private fun ok(data: Any?) = JsonObject().apply {
        addProperty("code", 200)
        addProperty("msg", "success")
        add("data", gson.toJsonTree(data))
    }

    private fun fail(msg: String, code: Int = 400) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
    }

    private fun notCreated(msg: String) = fail(msg).apply { add("data", JsonObject().apply { addProperty("writeState", "not_created") }) }

    private fun json(status: Int, body: JsonObject) = Reply(status, gson.toJson(body).toByteArray())

    companion object {
        /** Relative to the base URL; the update check asks here. */
        const val VERSION_PATH = "app/version"
        const val APK_PATH = "app/download/fabric-inspection.apk"
    }
}
