// Stand-in for Android-FilePicker's builder (droidninja filepicker is not served from Maven
// Central): the options the app sets, and pickPhoto / pickFile, which open the system image or
// document picker under the library's photo / document request code instead of its own screens.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import droidninja.filepicker.models.sort.SortingTypes;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;

    private int maxCount;
    private int theme;
    private boolean cameraSupport;
    private ArrayList<Uri> selectedFiles = new ArrayList<>();
    private SortingTypes sortingType = SortingTypes.NONE;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean cameraSupport) {
        this.cameraSupport = cameraSupport;
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<Uri> selectedFiles) {
        this.selectedFiles = selectedFiles;
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes sortingType) {
        this.sortingType = sortingType;
        return this;
    }

    public void pickPhoto(Activity activity) {
        // maxCount only switches multiple choice on or off, so the system picker caps nothing,
        // while the library stops selection at maxCount.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        // The result is the system picker's data and clip data, not the library's list of selected
        // uris.
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    /** Opens the system document picker under the library's document request code. */
    public void pickFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        activity.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
