/*
 * A file picker activity that browses external storage and returns the chosen file's path to its
 * caller. init checks the storage permission and lists the storage root. showDirectory builds a
 * row list with the parent directory first, unless at the filesystem root, followed by the entries
 * sorted with directories first and then by name, and wraps that list in a new FileAdapter.
 * Clicking the parent row or a directory relists, an unreadable entry shows a dialog, and a file
 * ends the activity with result code 2 and extra "FilePath". The adapter gets the same isRoot
 * flag, so it knows whether row 0 is the parent link.
 */
package com.evlaren.max.postdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileManager extends Activity implements AdapterView.OnItemClickListener {
	private TextView pathView;
	private ListView fileList;
	private FileAdapter adapter;
	private TextView countView;
	/**
	 * Both permissions are requested together, but only the write permission is checked.
	 */
	private static String[] permissions = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	private class FileAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<File> files;
		/**
		 * When false, row 0 is the parent directory and is drawn as the go-up row.
		 */
		private boolean isRoot;

		class ViewHolder {
			private TextView titleView;
			private TextView dateView;
			private TextView sizeView;
			private TextView typeView;
		}

		public FileAdapter(Context context, ArrayList<File> files, boolean isRoot) {
			this.context = context;
			this.files = files;
			this.isRoot = isRoot;
			this.inflater = LayoutInflater.from(context);
		};

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.file_list_item, null);
				view.setTag(viewHolder);
				viewHolder.titleView = (TextView) view.findViewById(R.id.file_title);
				viewHolder.typeView = (TextView) view.findViewById(R.id.file_type);
				viewHolder.dateView = (TextView) view.findViewById(R.id.file_date);
				viewHolder.sizeView = (TextView) view.findViewById(R.id.file_size);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			File file = (File) getItem(position);
			// Rows are recycled, so each branch sets the visibility of every field it relies on
			// rather than assuming a fresh layout.
			if (position == 0 && !isRoot) {
				viewHolder.titleView.setText("返回上一级");
				viewHolder.dateView.setVisibility(View.GONE);
				viewHolder.sizeView.setVisibility(View.GONE);
				viewHolder.typeView.setVisibility(View.GONE);
			} else {
				String title = file.getName();
				viewHolder.titleView.setText(title);
				if (file.isDirectory()) {
					viewHolder.sizeView.setText("文件夹");
					viewHolder.sizeView.setTextColor(Color.RED);
					viewHolder.sizeView.setVisibility(View.VISIBLE);
					viewHolder.typeView.setVisibility(View.GONE);
					viewHolder.dateView.setVisibility(View.GONE);
				} else {
					viewHolder.dateView.setVisibility(View.VISIBLE);
					viewHolder.sizeView.setVisibility(View.VISIBLE);
					viewHolder.typeView.setVisibility(View.VISIBLE);
					long fileSize = file.length();
					// MB requires more than 1 MiB, so exactly 1048576 bytes shows "1024.00KB" and
					// 1536 bytes shows "1.50KB". Sizes under 1024 show whole bytes, and the "#.00"
					// pattern drops the leading zero, so 512 KiB shows ".50MB" only above 1 MiB.
					if(fileSize > 1024 * 1024)
						viewHolder.sizeView.setText((new DecimalFormat("#.00").format(fileSize/(1024 * 1024f))) + "MB");
					else if(fileSize >= 1024)
						viewHolder.sizeView.setText((new DecimalFormat("#.00").format(fileSize/1024f)) + "KB");
					else
						viewHolder.sizeView.setText(fileSize+ "B");
					// The extension is the text after the last dot, so "a.tar.gz" gives "gz". A
					// name with no dot, or one ending in a dot, gets the unknown-type label.
					int typeIndex = title.lastIndexOf('.');
					if(typeIndex > -1 && typeIndex < title.length() - 1)
						viewHolder.typeView.setText(title.substring(typeIndex + 1) + "文件");
					else
						viewHolder.typeView.setText("未知类型文件");

					// lastModified is epoch milliseconds, formatted in the device's default time
					// zone.
					viewHolder.dateView.setText(new SimpleDateFormat(
							"yyyy/MM/dd HH:mm").format(file.lastModified()));
				}
			}
			return view;
		}

	}

	private void init() {
		fileList = (ListView) findViewById(R.id.file_list);
		pathView = (TextView) findViewById(R.id.path);
		countView = (TextView) findViewById(R.id.item_count);
		fileList.setOnItemClickListener(this);
		// If the permission is not yet granted, the request is only started and no directory is
		// listed here.
		if (checkStoragePermission(this)) {
			String filepath = Environment.getExternalStorageDirectory()
					.toString();
			try {
				showDirectory(new File(filepath));
			} catch (Exception e) {
				Toast.makeText(getApplication(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	private void showDirectory(File file) {
		// getParent is null only for the filesystem root, so the external storage root still gets
		// a row leading to its parent.
		boolean isRoot = file.getParent() == null;
		pathView.setText(file.getAbsolutePath());
		ArrayList<File> files = new ArrayList<File>();
		if (!isRoot) {
			files.add(file.getParentFile());
		}
		File[] dirList = file.listFiles();
		// listFiles() returns null when the directory cannot be listed
		if (dirList == null) {
			dirList = new File[0];
		}
		// Arrays.asList is backed by dirList, so sorting it also reorders dirList.
		List<File> dirLists=Arrays.asList(dirList);
		Collections.sort(dirLists, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return compareFiles(lhs, rhs);
			}

			// directories first, then by name
			public int compareFiles(File lhs, File rhs) {
				// Names compare by UTF-16 code units and are case-sensitive, so "Zeta" sorts
				// before "alpha".
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					return lhs.getName().compareTo(rhs.getName());
				}
			}
		});
		try {
			// The count covers only the directory's own entries, not the parent row.
			countView.setText(dirList.length + "项");
			if (dirList != null && dirList.length > 0) {
				for (File f : dirLists) {
					files.add(f);
				}
			}
		} catch (Exception e)
		{
			Log.e("err","open fill");
		}
		// onItemClick reads rows from this field, so it must be replaced together with the list's
		// adapter.
		adapter = new FileAdapter(this, files, isRoot);
		fileList.setAdapter(adapter);
	}

	/**
	 * Returns true only when the write permission is already granted. Otherwise it requests both
	 * permissions with request code 1 and returns false, and the grant arrives asynchronously.
	 */
	public static boolean checkStoragePermission(Activity act) {
		boolean flag = true;
		if (ActivityCompat.checkSelfPermission(act,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(act, permissions, 1);
			flag = false;
		}

		return flag;
	}

	private void returnFile(File file)
	{
		try {
			Intent intent = new Intent();
			intent.putExtra("FilePath",file.getPath());
			// The caller has to match the literal result code 2, not RESULT_OK.
			this.setResult(2, intent);
			this.finish();

		}
		catch (Exception e) {
			Toast.makeText(this, "未知类型，不能打开", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//设置使用预定义的布局文件
		setContentView(R.layout.file_manager);
		init();

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		File file = (File) adapter.getItem(position);

		// Checked first so that an unreadable directory is not opened, since listing it would
		// yield no entries. The parent row follows the same path as any other directory.
		if (!file.canRead()) {
			new AlertDialog.Builder(FileManager.this).setTitle("提示").setMessage("权限不足")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					}).show();
		} else if (file.isDirectory()) {
			showDirectory(file);
		} else {
			returnFile(file);
		}
	}
}
