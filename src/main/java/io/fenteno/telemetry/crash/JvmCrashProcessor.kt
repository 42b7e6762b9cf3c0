package io.fenteno.telemetry.crash

import io.fenteno.telemetry.crash.FramePrefixes.SDK_PREFIX
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Turns a raw [Throwable] into a [JvmCrashProcessedRecord] carrying a bounded
 * call-stack envelope plus the in-process Fenteno attribution. Never throws:
 * a failure while processing yields `null`.
 */
internal object JvmCrashProcessor {

    /**
     * `true` when [throwable] or any of its cause / suppressed descendants carries at
     * least one `io.fenteno.*` frame. Walks the graph breadth-first under the
     * [MAX_NODES] cap, stops at the first `io.fenteno.*` frame and builds nothing.
     * Must never throw.
     */
    fun isAttributed(throwable: Throwable): Boolean {
        // Any failure, including an Error thrown during the walk, reports as not attributed.
        return runCatching {
            // Identity semantics keep throwables that override equals from being merged, and let
            // cycles terminate.
            val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            val queue = ArrayDeque<Throwable>()
            if (visited.add(throwable)) queue.addLast(throwable)
            var nodes = 0
            var found = false
            // The post-increment caps examined nodes at MAX_NODES; if the cap is reached before an
            // io.fenteno. frame turns up, the result is false.
            while (queue.isNotEmpty() && nodes++ < MAX_NODES) {
                val node = queue.removeFirst()
                // Stop at the first io.fenteno.* frame; otherwise expand cause and suppressed.
                if (node.stackTrace.any { it.className.startsWith(SDK_PREFIX) }) {
                    found = true
                    break
                }
                node.cause?.let { if (visited.add(it)) queue.addLast(it) }
                for (s in node.suppressed) if (visited.add(s)) queue.addLast(s)
            }
            found
        }.getOrDefault(false)
    }

    /**
     * Anything thrown while building, Errors included, becomes null instead of propagating.
     */
    fun process(throwable: Throwable): JvmCrashProcessedRecord? =
        runCatching { build(throwable) }.getOrNull()

    private fun build(throwable: Throwable): JvmCrashProcessedRecord {
        // Linearize the cause chain once (cycle-safe): the root first, then its causes
        // in order.
        val chain = ArrayList<Throwable>()
        val chainVisited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        var nodes = 0
        // The cycle check runs before the count, so a cyclic chain stops at its first repeat. The
        // chain is never empty because the root is always added, which is what lets chain.first()
        // below work.
        while (current != null && chainVisited.add(current) && nodes++ < MAX_CAUSES) {
            chain.add(current)
            current = current.cause
        }

        // Single total-frame budget shared across the whole graph, spent in priority
        // order (root first, then causes, then suppressed spines), so the envelope
        // stays bounded to MAX_TOTAL_FRAMES.
        var remaining = MAX_TOTAL_FRAMES
        var truncated = false
        fun budgetedFrames(t: Throwable): List<AnrFrame> {
            val raws = t.stackTrace ?: emptyArray()
            // Example: with 30 frames left and a 100-frame trace, 30 are kept, truncated becomes
            // true and remaining drops to 0. Every later throwable then gets an empty frame list
            // but is still emitted.
            val cap = if (raws.size > remaining) { truncated = true; remaining } else raws.size
            remaining -= cap
            return raws.take(cap).map(::toFrame)
        }

        // The root spends the budget first, so its frames survive over those of causes and
        // suppressed throwables.
        val rootFrames = budgetedFrames(chain.first())

        val causesJson = buildJsonArray {
            for (cause in chain.drop(1)) {
                val frames = budgetedFrames(cause)
                add(buildJsonObject {
                    put("type", cause.javaClass.name)
                    put("frames", buildJsonArray { frames.forEach { add(frameJson(it)) } })
                })
            }
        }

        val suppressedJson = buildJsonArray {
            for (s in selectSuppressed(chain)) {
                // A suppressed throwable carrying a cause becomes the root of its own
                // spine so its chained frames survive; each spine consumes the same
                // shared budget. A flat entry is one spine of one.
                for (node in causeSpine(s)) {
                    val frames = budgetedFrames(node)
                    add(buildJsonObject {
                        put("type", node.javaClass.name)
                        put("frames", buildJsonArray { frames.forEach { add(frameJson(it)) } })
                    })
                }
            }
        }

        // FaultingFrame when the first non-framework frame of the root stack is SDK code,
        // InStack otherwise.
        val isSdkFrame = { f: AnrFrame -> f.cls.startsWith(SDK_PREFIX) }
        // Framework frames are skipped. An empty or all-framework root stack has no top frame,
        // which falls to InStack.
        val topFrame = rootFrames.firstOrNull { !FramePrefixes.isFrameworkFrame(it.cls) }
        val attribution = when {
            topFrame != null && isSdkFrame(topFrame) -> AnrAttribution.FaultingFrame
            else -> AnrAttribution.InStack
        }

        val thread = buildJsonObject {
            put("attributed", true)
            put("frames", buildJsonArray { rootFrames.forEach { add(frameJson(it)) } })
            put("causes", causesJson)
            put("suppressed", suppressedJson)
            put("truncated", truncated)
        }
        val envelope = buildJsonObject {
            put("v", "ply.callstack.v1")
            put("threads", buildJsonArray { add(thread) })
        }

        // For example "io.fenteno.Foo#bar", from the first non-framework root frame.
        val faultingSignature = if (attribution == AnrAttribution.FaultingFrame && topFrame != null) {
            "${topFrame.cls}#${topFrame.mth}"
        } else null

        return JvmCrashProcessedRecord(
            attribution = attribution,
            faultingFrame = faultingSignature,
            exceptionType = throwable.javaClass.name,
            message = throwable.message ?: "",
            stacktraceJson = envelope.toString(),
            truncated = truncated
        )
    }

    /**
     * Linearises the cause spine of a suppressed throwable so each link can be emitted
     * as its own suppressed entry with its own stack trace: cycle-safe and bounded like
     * the primary chain.
     */
    private fun causeSpine(suppressed: Throwable): List<Throwable> {
        val spine = ArrayList<Throwable>(4)
        val spineVisited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var sNode: Throwable? = suppressed
        var sLen = 0
        while (sNode != null && spineVisited.add(sNode) && sLen++ < MAX_CAUSES) {
            spine.add(sNode)
            sNode = sNode.cause
        }
        return spine
    }

    /**
     * At most [MAX_SUPPRESSED] suppressed roots, bounding the work and the payload.
     * SDK-attributed roots sort first so a non-Fenteno suppressed crash never
     * displaces the lead-in signal. The scan is itself bounded by [MAX_SUPPRESSED_SCAN]
     * so a throwable with an enormous `getSuppressed()` array never forces an
     * unbounded walk.
     */
    private fun selectSuppressed(chain: List<Throwable>): List<Throwable> {
        val sdk = ArrayList<Throwable>(MAX_SUPPRESSED)
        val other = ArrayList<Throwable>(MAX_SUPPRESSED)
        var scanned = 0
        chain@ for (throwable in chain) {
            for (s in throwable.suppressed) {
                // The counter is shared across every chain member, so at most MAX_SUPPRESSED_SCAN
                // suppressed roots are inspected in total before the whole scan stops.
                if (scanned++ >= MAX_SUPPRESSED_SCAN) break@chain
                val hasSdk = causeSpine(s).any { node ->
                    node.stackTrace.any { it.className.startsWith(SDK_PREFIX) }
                }
                when {
                    // Once a bucket is full, further matches are dropped, but they still count
                    // toward the scan limit.
                    hasSdk && sdk.size < MAX_SUPPRESSED -> sdk.add(s)
                    !hasSdk && other.size < MAX_SUPPRESSED -> other.add(s)
                }
            }
        }
        // Example: 10 SDK and 70 other candidates give the 10 SDK roots plus the first 54 others.
        return (sdk + other).take(MAX_SUPPRESSED)
    }

    private fun toFrame(e: StackTraceElement): AnrFrame = AnrFrame(
        cls = e.className,
        mth = e.methodName,
        file = e.fileName,
        line = e.lineNumber.takeIf { it >= 0 }
    )

    private fun frameJson(f: AnrFrame): JsonObject = buildJsonObject {
        put("cls", f.cls)
        put("mth", f.mth)
        f.file?.let { put("file", it) }
        f.line?.let { put("ln", it) }
    }

    private const val MAX_TOTAL_FRAMES = 500 // shared frame budget across the graph
    private const val MAX_CAUSES = 256 // cause-chain nodes linearized, and the max depth of each suppressed cause spine
    private const val MAX_NODES = 1024 // total graph nodes (causes + suppressed) traversed by the gate
    private const val MAX_SUPPRESSED = 64 // suppressed roots emitted in the envelope
    // Bounds how many suppressed roots the envelope scan inspects, so a throwable whose
    // getSuppressed() is enormous can't force an unbounded walk.
    private const val MAX_SUPPRESSED_SCAN = 512
}
