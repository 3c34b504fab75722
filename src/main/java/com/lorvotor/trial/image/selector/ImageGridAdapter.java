/*
 * Backs a RecyclerView grid of LocalMedia thumbnails with an optional camera tile at position 0,
 * and keeps the selection as a list compared by file path. Binding sets each picture's selected
 * look from that list. Taps either toggle the selection in place, enforcing maxSelectNum, or are
 * handed to the ImageSelectListener, which is also told of every selection change.
 */
package com.lorvotor.trial.image.selector;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.l;
import com.lorvotor.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int TYPE_CAMERA = 1;
	public static final int TYPE_PICTURE = 2;
	private Context context;
	private boolean showCamera = true;
	private boolean checkToSelect = true;
	/**
	 * A value of 2 hides each check view and routes item taps to the listener when one is set.
	 */
	private int selectMode = 1;
	private int maxSelectNum; // 可选择图片的数量
	private List<LocalMedia> images = new ArrayList<>(); // 所有的图片
	private List<LocalMedia> selectedImages = new ArrayList<>(); // 已选图片
	private ImageSelectListener listener;

	public ImageGridAdapter(Context context, int maxSelectNum, int selectMode, boolean showCamera, boolean checkToSelect) {
		this.context = context;
		this.selectMode = selectMode;
		this.maxSelectNum = maxSelectNum;
		this.showCamera = showCamera;
		this.checkToSelect = checkToSelect;
	}

	public void setImages(List<LocalMedia> images) {
		this.images = images;
		notifyDataSetChanged();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later toggles change the caller's list.
	 */
	public void setSelectedImages(List<LocalMedia> selectedImages) {
		this.selectedImages = selectedImages;
		notifyDataSetChanged();
		if (null != listener) {
			listener.onSelectionChanged(this.selectedImages);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (showCamera && position == 0) {
			return TYPE_CAMERA;
		}
		return TYPE_PICTURE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_CAMERA) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_camera, parent, false);
			return new CameraViewHolder(root);
		} else {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
			return new PictureViewHolder(root);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (getItemViewType(position) == TYPE_CAMERA) {
			CameraViewHolder cameraHolder = (CameraViewHolder) holder;
			cameraHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != listener) {
						listener.onCameraClick();
					}
				}
			});
		} else {
			final PictureViewHolder pictureHolder = (PictureViewHolder) holder;
			// With the camera tile shown, adapter positions are one ahead of image indices:
			// position 3 binds images[2].
			final LocalMedia LocalMedia = images.get(showCamera ? position - 1 : position);
			final int item_position = position;

			l.c(context)
					.a(new File(LocalMedia.getPath()))
					.d()
					.a(0.5f)
					.d(R.drawable.image_placeholder)
					.j(R.drawable.image_placeholder)
					.g()
					.a(pictureHolder.pictureView);
			if (selectMode == 2) {
				pictureHolder.checkView.setVisibility(View.GONE);
			}
			// Views are recycled, so the selected state and tint are set on every bind, not only
			// on taps.
			setItemSelected(pictureHolder, isSelectedMedia(LocalMedia));
			if (checkToSelect) {
				pictureHolder.checkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleSelection(pictureHolder, LocalMedia);
					}
				});
			}
			pictureHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// && binds tighter than ||, so the tap toggles selection when neither mode 2
					// nor check-to-select is on, or when no listener is set. Otherwise the
					// listener gets the image and its index without the camera offset.
					if (selectMode != 2 && !checkToSelect || null == listener) {
						toggleSelection(pictureHolder, LocalMedia);
					} else {
						listener.onPictureClick(LocalMedia, showCamera ? item_position - 1 : item_position);
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the camera tile; with no images and the camera shown, the grid holds
		// just that tile.
		return showCamera ? images.size() + 1 : images.size();
	}

	private void toggleSelection(PictureViewHolder pictureHolder, LocalMedia localMedia) {
		// The check view's selected flag is taken as the current state, which onBindViewHolder
		// keeps in step with selectedImages.
		boolean isChecked = pictureHolder.checkView.isSelected();
		// Only adding is blocked at the limit; removing always goes through. With maxSelectNum 9
		// and 9 selected, a tenth tap shows the toast and changes nothing.
		if (selectedImages.size() >= maxSelectNum && !isChecked) {
			Toast.makeText(context, context.getString(R.string.message_max_num, maxSelectNum + ""), Toast.LENGTH_LONG).show();
			return;
		}

		// 更新列表
		if (isChecked) {
			for (LocalMedia localMedia1 : selectedImages) {
				if (localMedia1.getPath().equals(localMedia.getPath())) {
					// Removes the first entry with the same path and breaks at once, so the loop
					// never continues over a list it just changed.
					selectedImages.remove(localMedia1);
					break;
				}
			}
		} else {
			selectedImages.add(localMedia);
		}

		setItemSelected(pictureHolder, !isChecked);

		if (null != listener) {
			listener.onSelectionChanged(selectedImages);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<LocalMedia> getSelectedImages() {
		return selectedImages;
	}

	public List<LocalMedia> getImages() {
		return images;
	}

	public boolean isSelectedMedia(LocalMedia LocalMedia) {
		for (LocalMedia LocalMedia1 : selectedImages) {
			if (LocalMedia1.getPath().equals(LocalMedia.getPath())) {
				return true;
			}
		}
		return false;
	}

	public void setItemSelected(PictureViewHolder holder, boolean isChecked) {
		// Two overlay colors tinted over the thumbnail with SRC_ATOP mark the selected and
		// unselected states.
		holder.checkView.setSelected(isChecked);
		if (isChecked) {
			holder.pictureView.setColorFilter(context.getResources().getColor(R.color.image_overlay2), PorterDuff.Mode.SRC_ATOP);
		} else {
			holder.pictureView.setColorFilter(context.getResources().getColor(R.color.image_overlay), PorterDuff.Mode.SRC_ATOP);
		}
	}

	public void setOnImageSelectChangedListener(ImageSelectListener listener) {
		this.listener = listener;
	}

	public void clearSelectedImages() {
		if (null != selectedImages) {
			// Clears in place, so a list handed in through setSelectedImages is emptied as well.
			selectedImages.clear();
			notifyDataSetChanged();
			if (null != listener) {
				listener.onSelectionChanged(selectedImages);
			}
		}
	}

	public interface ImageSelectListener {
		void onSelectionChanged(List<LocalMedia> selectedImages);
		void onCameraClick();
		void onPictureClick(LocalMedia LocalMedia, int position);
	}


	static class CameraViewHolder extends RecyclerView.ViewHolder {
		View rootView;

		public CameraViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
		}
	}

	static class PictureViewHolder extends RecyclerView.ViewHolder {
		ImageView pictureView;
		ImageView checkView;
		View rootView;

		public PictureViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			pictureView = (ImageView) itemView.findViewById(R.id.picture);
			checkView = (ImageView) itemView.findViewById(R.id.check);
		}
	}

}
