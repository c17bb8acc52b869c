/*
 * Counter giving sequential image numbers as strings, starting at "1".
 */
package com.alvator.opc.doc {

  class IDGenerator {

    private var imageNo = 0

    def getImageNo : String =  {
      imageNo += 1
      String.valueOf(imageNo)
    }

  }
}
