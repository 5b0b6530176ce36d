/*
 * Holder with no binding of its own, for rows that need no per-item data.
 */
package com.brabelor.lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CommonHolder extends RecyclerView.ViewHolder {

    public CommonHolder(View itemView) {
        super(itemView);
    }
}
