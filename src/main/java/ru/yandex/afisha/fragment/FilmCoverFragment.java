/*
 * Shows one film's cover as a page: the Event travels in the argument Bundle under the key
 * "event", onCreate reads it back, and onCreateView wires the cover view, title label, 3D badge,
 * progress bar and error view from it. A touch listener and a click listener share the x, y and
 * needOnClick fields. The touch listener records where the press started and, on release or
 * cancel, decides whether the finger moved little enough to count as a tap. The click listener
 * opens the movie screen only when that decision allowed it.
 */
package ru.yandex.afisha.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ru.yandex.afisha.R;
import ru.yandex.afisha.data.Event;
import ru.yandex.afisha.screen.movie_card.SingleMovieActivity;
import ru.yandex.afisha.view.FittedImageView;

public class FilmCoverFragment extends SherlockFragment {
    private static String TAG = FilmCoverFragment.class.getName();
	private FittedImageView cover;
	private Event event;
	private float x;
	private float y;
	private boolean needOnClick;

	/**
	 * Use this factory rather than the constructor so that the Event survives fragment re-creation
	 * inside the arguments.
	 */
	static FilmCoverFragment newInstance(Event event) {
		FilmCoverFragment f = new FilmCoverFragment();

		Bundle args = new Bundle();
		args.putSerializable("event", event);
		f.setArguments(args);

		return f;
	}

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Arguments are expected from newInstance; event is used without a null check from here on.
      if(getArguments() != null) {
         event = (Event) getArguments().getSerializable("event");
      }
      Log.d(TAG, "onCreate Fragment # " + event.getTitle());
   }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_item_movie_top, container, false);

		// Distance in pixels, scaled for screen density, that a finger may move and still count as
		// a tap.
		final float mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

		cover = (FittedImageView) v.findViewById(R.id.cover);
		TextView filmLabel = (TextView) v.findViewById(R.id.movie_label);
		cover.setTitleTextView(filmLabel);
		cover.setCoverUrl(event.getCoverUrl());
		cover.setParentFragment(this);
		cover.set3dView((ImageView) v.findViewById(R.id.d3));
		cover.setProgressBar((ProgressBar) v.findViewById(R.id.loading_image_progress));
		cover.setErrorView(v.findViewById(R.id.error_layout));
		cover.setNeed3d(event.is3d());

		// Capture click and handle only if it's in acceptable threshold
		v.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the event unconsumed, so the view still does its own click
			// handling and onClick runs after this listener has already set needOnClick for
			// ACTION_UP.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// After the subtraction x and y hold the displacement; e.g. a press at (100,
					// 200) and a release at (103, 196) give (-3, 4), a distance of 5, which is a
					// tap when the slop is at least 5.
					x -= event.getX();
					y -= event.getY();
					
					// Check that touch slop is in acceptable threshold
					needOnClick = Math.sqrt(x * x + y * y) <= mTouchSlop;
					break;
				}
				return false;
			}
		});

		filmLabel.setText(event.getTitle());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A swipe in the pager leaves needOnClick false, so the movie screen does not
				// open.
				if (needOnClick) {
					// Here event is the fragment's Event field; inside onTouch the parameter of
					// the same name shadows it as the MotionEvent.
					SingleMovieActivity.startMovieActivity(getActivity(), event);
				}
			}
		});
      Log.d(TAG, "onCreateView Fragment # "  + event.getTitle());

		return v;
	}
}
