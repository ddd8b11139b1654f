/*
 * Click handler that opens the system chooser for openable content of any type; the chosen item
 * comes back to TransferFragment through startActivityForResult.
 */
package com.pelnozo.floatmaillib.fragment;

import android.content.Intent;
import android.view.View;

/**
 * Asks for the file to import; TransferFragment.onActivityResult takes the answer (request 21).
 */
class ImportClickListener implements View.OnClickListener {
    final TransferFragment fragment;

    ImportClickListener(TransferFragment transferFragment) {
        fragment = transferFragment;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Limits the choices to items that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(Intent.createChooser(intent, null), 21);
    }
}
