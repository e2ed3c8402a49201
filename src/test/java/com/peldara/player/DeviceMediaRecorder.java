package com.peldara.player;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's part of a recording: the microphone's sound written to the output file, from
 * start to stop (a silent WAV of the recorded length, so that the host's MediaPlayer reads it).
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

  private long mStartedAt;

  @Implementation
  @Override
  protected void start() {
    super.start();
    mStartedAt = SystemClock.uptimeMillis();
  }

  @Implementation
  @Override
  protected void stop() {
    super.stop();
    try {
      AppHost.writeWav(new File(getOutputPath()), (int) (SystemClock.uptimeMillis() - mStartedAt));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
