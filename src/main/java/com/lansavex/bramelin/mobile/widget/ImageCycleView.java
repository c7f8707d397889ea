package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告图片轮播：与主版本的ImageCycleView相同，广告为MeADInfo
 */
public class ImageCycleView extends com.bramelin.mobile.widget.ImageCycleView {

	public interface ImageCycleViewListener {
		public void displayImage(String imageURL, ImageView imageView);

		public void onImageClick(MeADInfo info, int position, View imageView);
	}

	public ImageCycleView(Context context) {
		super(context);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResources(final ArrayList<MeADInfo> infoList, final ImageCycleViewListener listener) {
		List<String> urls = new ArrayList<String>();
		for (MeADInfo info : infoList) {
			urls.add(info.getUrl());
		}
		setImages(urls, new ImageHandler() {
			@Override
			public void displayImage(String imageURL, ImageView imageView) {
				listener.displayImage(imageURL, imageView);
			}

			@Override
			public void onImageClick(int position, View imageView) {
				listener.onImageClick(infoList.get(position), position, imageView);
			}
		});
	}
}
