/*
 * Shows one image full screen in a fragment, with PhotoViewAttacher adding zoom and tap handling
 * to its ImageView. The path travels through the fragment arguments so it survives the fragment
 * being re-created, and onCreateView reads it and hands it to loadImage.
 */
package com.lorvotor.trial.image.selector;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.l;
import com.bumptech.glide.request.b.j;
import com.lorvotor.trial.R;

import java.io.File;

public class ImagePreviewFragment extends Fragment {
	public static final String ARG_PATH = "path";
	private ImageView imageView;
	private uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher;
	private String path;

	public static ImagePreviewFragment newInstance(String path) {
		final ImagePreviewFragment f = new ImagePreviewFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_imagepreview, container, false);

		imageView = (ImageView) rootView.findViewById(R.id.preview_image);
		photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);

		final Bundle args = getArguments();
		String p = args.getString(ARG_PATH);
		loadImage(p);
		return rootView;
	}

	public void loadImage(String p) {
		this.path = p;

		l.a(this)
				.a(new File(path))
				.j()
				.b(new j<Bitmap>(480, 800) {
					@Override
					public void a(Bitmap resource, com.bumptech.glide.request.a.c<? super Bitmap> glideAnimation) {
						imageView.setImageBitmap(resource);
						// The attacher has to be told the drawable changed so it recomputes its
						// matrix for the new bitmap.
						photoViewAttacher.update();
					}
				});

		// Casts the host activity, so this fragment may only be hosted by an ImagePreviewActivity;
		// a tap toggles that activity's full-screen mode.
		photoViewAttacher.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				((ImagePreviewActivity) getActivity()).toggleFullScreen();
			}
		});
	}
}
