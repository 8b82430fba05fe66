package com.microchip.ui.ui.textfile;

import androidx.lifecycle.ViewModel;

public class TextFileViewModel extends ViewModel {
}
