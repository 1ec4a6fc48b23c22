package com.zenvovan.fm.host

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Windows built-in speech (Microsoft's SAPI).
 */
class WindowsSapiTts : TtsEngine {
    override val name = "windows-sapi"

    override fun available(): Boolean {
        val os = System.getProperty("os.name").orEmpty()
        // Both checks must pass: a Windows OS name and a powershell executable found by
        // CommandTts.which.
        return os.startsWith("Windows") && CommandTts.which("powershell") != null
    }

    override fun synthesize(text: String, lang: String): AudioClip {
        val wav = File.createTempFile("arz-sapi", ".wav")
        val script = File.createTempFile("arz-sapi", ".ps1")
        try {
            // The script goes to a fresh temp file on every call; the finally block deletes both
            // temp files, even on failure.
            script.writeText(SCRIPT)
            // The merged stdout/stderr is discarded so a full pipe buffer cannot stall the script,
            // and nothing is read that could block before the timed wait.
            val p = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-File", script.path, wav.path, lang,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Feed the text via stdin — never interpolate it into a shell string.
            p.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            // The temp wav exists from the start and stays empty if nothing was rendered, so under
            // 100 bytes counts as failure; no voice for the language gives exit code 2.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || wav.length() < 100) {
                p.destroyForcibly()
                throw IllegalStateException("sapi failed")
            }
            return Audio.fromWav(wav.readBytes()).loudForAir()
        } finally {
            wav.delete()
            script.delete()
        }
    }

    companion object {
        // PowerShell reads the text from stdin so station content never hits the
        // script text. Picks a voice matching the language, renders 22.05 kHz
        // mono s16 to the wav path given as the first argument.
        val SCRIPT = """param([string]${'$'}Out, [string]${'$'}Lang)
Add-Type -AssemblyName System.Speech
${'$'}in = New-Object System.IO.StreamReader([Console]::OpenStandardInput(), [Text.Encoding]::UTF8)
${'$'}text = ${'$'}in.ReadToEnd()
${'$'}s = New-Object System.Speech.Synthesis.SpeechSynthesizer
${'$'}want = if (${'$'}Lang) { ${'$'}Lang.Substring(0, [Math]::Min(2, ${'$'}Lang.Length)).ToLower() } else { 'en' }
${'$'}pick = ${'$'}null
foreach (${'$'}v in ${'$'}s.GetInstalledVoices()) {
  if (-not ${'$'}v.Enabled) { continue }
  ${'$'}two = ${'$'}v.VoiceInfo.Culture.TwoLetterISOLanguageName
  if (${'$'}two -and ${'$'}two.ToLower() -eq ${'$'}want) { ${'$'}pick = ${'$'}v.VoiceInfo.Name; break }
}
if (-not ${'$'}pick) { exit 2 }
${'$'}s.SelectVoice(${'$'}pick)
${'$'}f = New-Object System.Speech.AudioFormat.SpeechAudioFormatInfo(22050, [System.Speech.AudioFormat.AudioBitsPerSample]::Sixteen, [System.Speech.AudioFormat.AudioChannel]::Mono)
${'$'}s.SetOutputToWaveFile(${'$'}Out, ${'$'}f); ${'$'}s.Speak(${'$'}text); ${'$'}s.Dispose()"""
    }
}
