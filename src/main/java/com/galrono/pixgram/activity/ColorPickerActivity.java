/*
 * Shows a grid of colors read from a string-array resource and returns the one the user taps. The
 * color passed in through the "color" intent extra gets a visible check mark. Tapping a color sets
 * RESULT_OK with the chosen int in the "color" extra, and the close button sets RESULT_CANCELED;
 * both then go back.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.widget.IconicTextView;

public class ColorPickerActivity extends BaseActivity
{
	protected GridView colorGrid;
	protected IconicTextView closeButton;
	/**
	 * Color to mark as selected; -2 is used when the launching intent has no "color" extra.
	 */
	protected int selectedColor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_color_picker);
		selectedColor = getIntent().getIntExtra("color", -2);

		colorGrid = (GridView) findViewById(R.id.color_grid);
		colorGrid.setAdapter(new ColorAdapter());

		closeButton = (IconicTextView) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});
	}

	@Override
	protected void applyExitTransition()
	{
		applyTransition(4);
	}

	class ColorAdapter extends BaseAdapter
	{
        int [] colors;
        LayoutInflater inflater;

        @Override
        public Object getItem(int i)
        {
            return getColor(i);
        }

		public ColorAdapter()
		{
			inflater = LayoutInflater.from(ColorPickerActivity.this);
			loadColors();
		}

		/**
		 * Each string must be something Color.parseColor accepts, or it throws
		 * IllegalArgumentException while the adapter is built.
		 */
		protected void loadColors()
		{
            // Load colors from resources
            String [] pickerColors = getResources().getStringArray(R.array.colors_arrays);
            colors = new int[pickerColors.length];
            for (int i=0; i<pickerColors.length; ++i)
            {
                colors[i] = Color.parseColor(pickerColors[i]);
            }
		}

		@Override
		public int getCount()
		{
			return colors.length;
		}

		/**
		 * Every item reports id 0; items are told apart by position and by the color stored in
		 * their tag.
		 */
		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public Integer getColor(int position)
		{
			return colors[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ColorViewHolder holder = null;
			int itemColor = getColor(position);

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_color_picker_item, parent, false);
				holder = new ColorViewHolder();
				holder.colorView = convertView.findViewById(R.id.color_item);
				// The listener is attached once per inflated view and reads its color from the
				// view's tag, because a recycled view shows a different color each time it is
				// bound.
				holder.colorView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int color = (Integer)v.getTag(R.id.ID_COLOR_ITEM);
						Bundle colorBundle = new Bundle();
						colorBundle.putInt("color", color);

						Intent intent = new Intent();
						intent.putExtras(colorBundle);
						setResult(RESULT_OK, intent);
						onBackPressed();
					}
				});

				holder.checkView = (IconicTextView) convertView.findViewById(R.id.select);

				// The holder in the row's tag keeps later binds from calling findViewById again on
				// recycled rows.
				convertView.setTag(holder);
			}
			else
			{
				holder = (ColorViewHolder) convertView.getTag();
			}

			holder.colorView.setBackgroundColor(itemColor);
			// The tag is refreshed on every bind, whether the view is new or recycled, so a tap
			// always returns the color currently shown.
			holder.colorView.setTag(R.id.ID_COLOR_ITEM, itemColor);
			holder.checkView.setVisibility((itemColor == selectedColor)?View.VISIBLE:View.INVISIBLE);

			return convertView;
		}

		public class ColorViewHolder
		{
			public View colorView;
			public IconicTextView checkView;
		}
	}


}
