/*
 * Plays a local video file, named by the Intent extra "path", in a VideoView with a
 * MediaController for pausing and seeking.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.beltanor.peykart.R;

/**
 * Plays the downloaded trailer at the Intent extra "path", with playback controls.
 */
public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("path"));
		// start() may come before the file is prepared; VideoView begins playback once preparation
		// finishes.
		videoView.start();
	}
}
