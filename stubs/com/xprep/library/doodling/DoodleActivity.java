// Stand-in for the doodle editor library's editor screen (com.xprep.library.doodling is not served
// from any registry): it takes the images in FILE_PATHS_LIST and hands them back unedited in
// EDITED_IMAGE_PATHS, as the editor does when the user saves without drawing.
package com.xprep.library.doodling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xprep.library.doodling.models.SelectedFile;

import java.util.ArrayList;

public class DoodleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SelectedFile> files = getIntent().getParcelableArrayListExtra("FILE_PATHS_LIST");
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("EDITED_IMAGE_PATHS",
                files == null ? new ArrayList<SelectedFile>() : files));
        finish();
    }
}
