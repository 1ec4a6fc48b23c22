/*
 * Wraps a PCM byte array, which Audio.fromWav fills with mono samples.
 */
package com.zenvovan.fm.host

class AudioClip(val pcm: ByteArray)
