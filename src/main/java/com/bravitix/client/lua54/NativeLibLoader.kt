package com.bravitix.client.lua54

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Loads the native Lua library for the JNI bridge on the host OS:
 *
 *  - **Android device:** `System.loadLibrary("bravitix_lua")` loads
 *    `libckmud_lua.so` shipped in the APK.
 *  - **Windows / Linux desktop:** the JAR carries the library in
 *    `/native/<os>/<arch>/{bravitix_lua.dll, libckmud_lua.so}`.  We extract
 *    to a temp dir and call `System.load(absPath)`.  The temp dir is
 *    registered for deletion-on-exit, so a clean JVM shutdown removes
 *    the file; a hard kill leaves it behind.
 *  - **macOS:** hard fail with a clear "not supported" message.
 *
 * Loading is one-shot per process.  A second call is a no-op; a second
 * concurrent call from multiple threads blocks on the [Synchronized]
 * monitor until the first finishes.
 */
internal object NativeLibLoader {

    @Volatile private var loaded = false

    @Synchronized
    @Throws(IOException::class)
    fun ensureLoaded() {
        // loaded becomes true only after a successful load, so a call that threw is retried on the
        // next call.
        if (loaded) return
        if (isAndroid()) {
            loadOnAndroid()
        } else {
            loadOnDesktop()
        }
        loaded = true
    }

    private fun isAndroid(): Boolean {
        val vm = (System.getProperty("java.vm.name") ?: "").lowercase()
        val vendor = (System.getProperty("java.vm.vendor") ?: "").lowercase()
        // Missing properties read as empty and count as "not Android". The "dalvik" check matches
        // VMs that report their name as Dalvik.
        return vm.contains("android") || vendor.contains("android") || vm.contains("dalvik")
    }

    private fun loadOnAndroid() {
        try {
            System.loadLibrary("bravitix_lua")
        } catch (e: UnsatisfiedLinkError) {
            throw UnsatisfiedLinkError(
                "Failed to load libckmud_lua.so on Android — APK was built without the " +
                    "native lib for this device's ABI (${System.getProperty("os.arch")}).  " +
                    "Detail: ${e.message}"
            )
        }
    }

    @Throws(IOException::class)
    private fun loadOnDesktop() {
        val resourcePath = pickDesktopResource()
        val stream: InputStream? = NativeLibLoader::class.java.getResourceAsStream(resourcePath)
        if (stream == null) {
            throw UnsatisfiedLinkError(
                "bravitix_lua native library not found in JAR resources at $resourcePath.  " +
                "Did you run build-natives.ps1 to build the DLL/SO before packaging?"
            )
        }
        val tmpDir = Files.createTempDirectory("bravitix-lua54-").toFile()
        // deleteOnExit deletes in reverse registration order. The file is registered after the
        // directory, so it is removed first and the directory is empty when its turn comes.
        tmpDir.deleteOnExit()
        // fileName holds the last path segment, e.g. "bravitix_lua.dll", so the extracted file keeps
        // the library's real name.
        val fileName = resourcePath.substringAfterLast('/')
        val tmpFile = File(tmpDir, fileName)
        // use closes the resource stream even if the copy fails.
        stream.use { Files.copy(it, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        tmpFile.deleteOnExit()
        try {
            System.load(tmpFile.absolutePath)
        } catch (e: UnsatisfiedLinkError) {
            throw UnsatisfiedLinkError(
                "System.load failed for ${tmpFile.absolutePath}.  Detail: ${e.message}"
            )
        }
    }

    /**
     * Pick the resource path matching the host OS + arch.  Throws for
     * unsupported targets (macOS and any other non-Windows, non-Linux OS).
     */
    private fun pickDesktopResource(): String {
        // A missing property becomes "", which falls through to the unsupported-OS error.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val arch = (System.getProperty("os.arch") ?: "").lowercase()
        val archDir = when {
            // "amd64"/"x86_64" map to "x64" and "aarch64"/"arm64" map to "arm64". Any other arch
            // is used verbatim, e.g. "x86" gives "/native/windows/x86/bravitix_lua.dll".
            arch.contains("amd64") || arch.contains("x86_64") -> "x64"
            arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
            else -> arch
        }
        return when {
            // Windows and Linux are matched before the macOS check, so only names containing
            // neither reach it.
            os.contains("windows") -> "/native/windows/$archDir/bravitix_lua.dll"
            os.contains("linux")   -> "/native/linux/$archDir/libckmud_lua.so"
            os.contains("mac") || os.contains("darwin") ->
                throw UnsatisfiedLinkError(
                    "macOS is not a supported build target for BraviTix — Windows + Android " +
                    "only.  See /native/ for available platforms."
                )
            else -> throw UnsatisfiedLinkError(
                "Unsupported OS: '$os' (arch '$arch').  Add a native build for it under /native/."
            )
        }
    }
}
