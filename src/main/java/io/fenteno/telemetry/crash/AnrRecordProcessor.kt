package io.fenteno.telemetry.crash

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure ANR attribution logic with no Android dependency, so it is
 * JVM-unit-testable.
 *
 * Given an ANR thread dump, picks the main-thread stack, keeps the whole
 * (capped) stack verbatim, attributes it, and builds an envelope in the
 * `ply.callstack.v1` shape.
 *
 * Attribution:
 *  1. innermost non-framework main-thread frame class starts with `io.fenteno.`
 *     → [AnrAttribution.FaultingFrame], lensKey = `<faulting cls>#<mth>`;
 *  2. else any `io.fenteno.` frame anywhere on the main stack
 *     → [AnrAttribution.InStack], lensKey = null;
 *  3. else `null` (skip, do not report).
 */
internal object AnrRecordProcessor {

    /** Maximum frames kept on the stack. */
    private const val MAX_FRAMES = 128

    // `"main" prio=5 ... tid=1 ...` thread headers and `  at cls.mth(file:ln)` frames
    private val threadHeaderRegex = Regex("""^"([^"]+)".*tid=\d+.*$""")
    /**
     * The class group is greedy, so it stops at the last dot before the parenthesis. For `at
     * a.b.C.run(C.java:10)` this gives cls `a.b.C` and mth `run`; `<init>` is accepted as a
     * method.
     */
    private val frameRegex = Regex("""^\s*at\s+([\w$.\-]+)\.([\w$<>\-]+)\(([^)]*)\)\s*$""")

    /**
     * The split is on the last colon. A negative number still matches here so the file name is
     * kept; the line itself is dropped later.
     */
    private val fileLineRegex = Regex("""^(.*):(-?\d+)$""")
    /**
     * Compared after lowercasing, so `Native Method` and `Unknown Source` also match.
     */
    private val NO_FILE_PARENS = setOf("native method", "unknown source")

    /**
     * Analyse [dumpText] and return a [AnrProcessedRecord], or `null` when the
     * stack is not attributable to Fenteno (nothing to report), the dump is
     * missing/blank, or no main-thread frame is found. Never throws: any
     * failure degrades to `null` via `runCatching`.
     *
     * @param description the OS exit description to carry in the record, or
     *   `null`, which is carried as an empty string.
     */
    fun process(dumpText: String?, description: String?): AnrProcessedRecord? =
        runCatching { attribute(dumpText, description) }.getOrNull()

    private fun attribute(dumpText: String?, description: String?): AnrProcessedRecord? {
        if (dumpText.isNullOrBlank()) return null

        val mainThreadFrames = mainThreadFramesLeafFirst(dumpText)
        if (mainThreadFrames.isEmpty()) return null

        // Attribution over the FULL stack before the 128 cap:
        //  1. innermost NON-framework main-thread frame under io.fenteno.
        //     → FaultingFrame, lensKey = that bucketing frame. Framework frames
        //     (see FramePrefixes) are skipped when picking the bucketing frame;
        //     a stack made only of framework frames is not reported.
        //  2. else the main stack references io.fenteno. at all → InStack.
        //  3. else the main stack has no Fenteno frame → not our crash: SKIP.
        val bucketingFrame = mainThreadFrames.firstOrNull { !isFrameworkFrame(it) } ?: return null
        val attribution: AnrAttribution
        val lensKey: String?
        if (bucketingFrame.cls.startsWith(FramePrefixes.SDK_PREFIX)) {
            attribution = AnrAttribution.FaultingFrame
            lensKey = "${bucketingFrame.cls}#${bucketingFrame.mth}"
        } else if (mainThreadFrames.any { it.cls.startsWith(FramePrefixes.SDK_PREFIX) }) {
            attribution = AnrAttribution.InStack
            lensKey = null
        } else {
            return null
        }

        // Example: 200 frames keep the first 128 (leaf side) and set truncated; exactly 128 frames
        // are not truncated.
        val totalFrames = mainThreadFrames.size
        val truncated = totalFrames > MAX_FRAMES
        val limited = mainThreadFrames.take(MAX_FRAMES)

        // Keep at least ONE `io.fenteno.` frame in the kept stack: if the
        // capped window has none, append the first one found anywhere on the
        // stack. It is appended at the end so the leaf-first order of the
        // window stays unchanged.
        val kept =
            if (limited.any { it.cls.startsWith(FramePrefixes.SDK_PREFIX) }) {
                limited
            } else {
                // This cannot throw: reaching this point means the attribution step found an
                // `io.fenteno.` frame. The kept list may hold MAX_FRAMES + 1 entries.
                limited + mainThreadFrames.first { it.cls.startsWith(FramePrefixes.SDK_PREFIX) }
            }

        val framesArr =
            buildJsonArray {
                for (f in kept) {
                    add(
                        buildJsonObject {
                            put("cls", f.cls)
                            put("mth", f.mth)
                            // Absent file or line is left out of the object rather than written as
                            // null.
                            f.file?.let { put("file", it) }
                            f.line?.let { put("ln", it) }
                        },
                    )
                }
            }

        val threadObj =
            buildJsonObject {
                // Only the main thread is parsed, so it is the attributed thread.
                put("attributed", true)
                put("frames", framesArr)
                put("truncated", truncated)
            }

        // The envelope holds the single main thread only; InStack vs
        // FaultingFrame is carried by the record's attribution and lensKey.
        val envelope =
            buildJsonObject {
                put("v", "ply.callstack.v1")
                put(
                    "threads",
                    buildJsonArray {
                        add(threadObj)
                    },
                )
            }

        return AnrProcessedRecord(
            attribution,
            lensKey,
            // Verbatim exit description; a missing one becomes an empty string.
            description ?: "",
            envelope.toString(),
        )
    }

    /**
     * `true` when [frame] is a **framework** frame, as decided
     * by [FramePrefixes.isFrameworkFrame] on its class.
     */
    private fun isFrameworkFrame(frame: AnrFrame): Boolean = FramePrefixes.isFrameworkFrame(frame.cls)

    /**
     * Main-thread frames, leaf-first: a `"main" prio=5 ... tid=1 ...` header
     * followed by `  at cls.mth(file:ln)` lines. Returns an EMPTY list when the
     * main thread section or any frame is missing (unparseable dump → caller skips).
     */
    private fun mainThreadFramesLeafFirst(text: String): List<AnrFrame> {
        val frames = mutableListOf<AnrFrame>()
        var inMain = false
        for (line in text.lineSequence()) {
            // Every thread header resets the section, so only frames under a header named exactly
            // `main` are collected. A second `main` header appends to the same list.
            val header = threadHeaderRegex.matchEntire(line)
            if (header != null) {
                inMain = header.groupValues[1] == "main"
                continue
            }
            if (!inMain) continue
            // Non-frame lines such as lock notes are skipped without ending the main section.
            val f = frameRegex.matchEntire(line) ?: continue
            val (cls, mth, paren) = f.destructured
            val (file, lineNo) = parseParen(paren)
            frames.add(AnrFrame(cls = cls, mth = mth, file = file, line = lineNo))
        }
        return frames
    }

    private fun parseParen(paren: String): Pair<String?, Int?> {
        val m = fileLineRegex.matchEntire(paren)
        if (m != null) {
            // Values that overflow Int or are negative become a null line. For `Foo.java:-2` the
            // result is file `Foo.java` with no line.
            val line = m.groupValues[2].toIntOrNull()?.takeIf { it >= 0 }
            return m.groupValues[1] to line
        }
        // With no `:line` suffix, `Foo.java` keeps its file, and blank or native/unknown text
        // gives no file.
        val t = paren.trim()
        val file =
            if (t.isEmpty() || t.lowercase() in NO_FILE_PARENS) {
                null
            } else {
                t
            }
        return file to null
    }
}
