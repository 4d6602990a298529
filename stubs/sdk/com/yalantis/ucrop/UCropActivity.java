// Stand-in for uCrop's crop screen (com.yalantis:ucrop, not served): crops at once through UCrop.crop and
// returns the output Uri, or RESULT_CANCELED when the image cannot be read or written.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            UCrop.crop(this, getIntent().getExtras());
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, UCrop.getOutput(getIntent())));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
