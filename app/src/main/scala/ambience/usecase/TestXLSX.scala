/*
 * Builds a one-cell XLSX workbook, writes it to a temporary file, then reopens that file and saves
 * an agile-encrypted, password-protected copy into a second temporary file. The encrypted package
 * is first gathered in an in-memory POIFS container and only then written to disk.
 */
package ambience
package usecase

import java.io.{File, FileOutputStream}

import com.alvator.arch.ARM._
import org.apache.poi.openxml4j.opc.{OPCPackage, PackageAccess}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.poifs.crypt._
import org.apache.poi.poifs.filesystem.POIFSFileSystem

object TestXLSX {

  def main(args: Array[String]): Unit = {
    val workbook = new XSSFWorkbook();
    val sheet = workbook.createSheet("Demo");
    val row = sheet.createRow(1);
    val mainCell = row.createCell(1);
    mainCell.setCellValue("Hello World");

    val file = File.createTempFile("test", ".xlsx")
    run { implicit arm =>
      val os = new FileOutputStream(file).manage
      workbook.write(os)
      workbook.close()
    }
    println("Finished writing")
    protect(file)
    println("Finished protecting")
  }

  def protect(in: File): Unit = {
    val fs = new POIFSFileSystem()
    val info = new EncryptionInfo(EncryptionMode.agile)
    val enc = info.getEncryptor
    // The password must be set before getDataStream, which encrypts with the resulting key.
    enc.confirmPassword("demo")
    run { implicit arm =>
      val opc = OPCPackage.open(in, PackageAccess.READ_WRITE).manage
      val os = enc.getDataStream(fs).manage
      // Encrypted output lands only in the in-memory fs until writeFilesystem runs.
      opc.save(os)
    }

    // The plain input file is left as it is, and the encrypted copy goes to a separate file.
    val temp2 = File.createTempFile("pass-", ".xlsx")
    run { implicit arm2 =>
      val fos = new FileOutputStream(temp2).manage
      fs.writeFilesystem(fos)
      fos.flush()
    }

  }

}
