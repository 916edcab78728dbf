/*
 * Keeps the last button passed in as the selected one, so the current button shows red and the one
 * it replaced goes back to black.
 */
package com.mibenor.MyButton;

import android.widget.Button;

import com.mibenor.ble.R;

public class MyButtonStyle {

    private Button selectedBtn;

    public MyButtonStyle(){}



    public void btnTextColor(Button newBtn){
        if(newBtn!= selectedBtn){
            if(selectedBtn != null){
                selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.black));
            }
            newBtn.setTextColor(newBtn.getResources().getColor(R.color.red));
            selectedBtn = newBtn;
        }else {
            selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.red));
        }
    }


}
