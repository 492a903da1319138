package com.obvera.cxtx.multi;

import com.obvera.cxtx.BinaryBitmap;
import com.obvera.cxtx.DecodeHintType;
import com.obvera.cxtx.NotFoundException;
import com.obvera.cxtx.Result;

import java.util.Map;

public interface MultipleBarcodeReader {

  Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException;

  Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException;

}
