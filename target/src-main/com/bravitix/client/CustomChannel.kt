package com.bravitix.client

import java.util.UUID
import kotlin.jvm.Transient
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 自定义频道模型
 *
 * name: 频道名（用于过滤、通知 channel key 的前缀："custom_<name>"）
 * patternString: 正则表达式字符串（忽略大小写匹配 MUD 输出）
 */
data class CustomChannel(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val patternString: String,
    val createdAt: Long = System.currentTimeMillis(),
    val enabled: Boolean = true
) {
    /**
     * Cached regex is marked transient so serializers that skip transient fields leave it out.
     */
    @Transient
    private var _pattern: Regex? = null

    /**
     * Compiled once on first access; a bad patternString throws here on every access.
     */
    val pattern: Regex
        get() = _pattern ?: Regex(patternString, RegexOption.IGNORE_CASE).also { _pattern = it }

    /**
     * Reports whether patternString compiles.
     */
    fun isValid(): Boolean {
        return try { pattern; true } catch (e: Exception) { false }
    }
}
