/*
 * Turns the release of a seek bar drag into a seek on the renderer. The thumb position is scaled
 * by the media duration, split into hours, minutes and seconds, shown in a toast and a log line,
 * then sent to the fragment's controller if one is set; nothing happens without media info.
 */
package com.belranor.ubicc.dlna.view;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.Toast;

class RendererSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final RendererFragment fragment;
	
	RendererSeekBarListener(RendererFragment fragment) {
		this.fragment = fragment;
	}

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(fragment.mediaInfo != null) {
            // Fraction of the bar passed, which equals progress/max; e.g. progress 250 of max 1000
            // gives 0.25.
            double percentDone =  1 - ((double)(seekBar.getMax() - seekBar.getProgress()) / (double)seekBar.getMax());
            double currentTime = percentDone * fragment.mediaInfo.getDuration();

            long hour = ((long) currentTime) / 3600;
            long min = (((long) currentTime) - hour * 3600) / 60;
            long sec = (((long) currentTime) - hour * 3600 - min * 60);

            String timeStr =fragment.formatTime(hour, min, sec);
            Toast.makeText(fragment.getActivity().getApplicationContext(), "Seek to " + timeStr, Toast.LENGTH_SHORT).show();
            Log.d("RendererFragment", "Seek to " + timeStr);
            if (fragment.controller != null)
                fragment.controller.seekTo(timeStr);
        }
    }
	
}
