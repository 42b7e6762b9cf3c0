package io.fenteno.common

/**
 * tagLength is the delimiter width cut from each end of a match; LINK uses 0 since its brackets
 * are cut by group position. Declaration order is the order parse applies these.
 */
enum class MarkdownType(val regex: String, val tagLength: Int) {
    // [text](url) – escaped doubled-backslashes (\\) must be skipped before the link
    // opener: `\\[` is a literal backslash followed by a real link, whereas `\[` is
    // an escaped bracket. Without the `(?:\\\\)*` group the `(?<!\\)` lookbehind
    // rejects the match wholesale.
    LINK("(?<!\\\\)((?:\\\\\\\\)*)\\[([^\\]]*)\\]\\(([^)]*)\\)", 0),

    // **bold**
    BOLD("(?<!\\\\)\\*\\*(.*?)\\*\\*", 2),
    // *italic*
    ITALIC("(?<!\\\\)\\*(?!\\*)((?:\\\\\\*|[^*])*)\\*(?!\\*)", 1),
    // ~~strikethrough~~
    STRIKETHROUGH("(?<!\\\\)~~(.*?)~~", 2)
}
