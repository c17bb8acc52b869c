package com.alvator.opc.docprocessor;

import com.alvator.arch.ByteUtil;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageHandler {
    /**
     * Reads image data from the given column of the current record,
     * converts it to PNG if needed and adds it as media.
     * @param t the processor to add the media to
     * @param ctx the context used for this document
     * @param column the column that was originally referenced
     * @return the result of adding the media, or null on error
     */
    
    static String handle(Processor t, DocRenderContext ctx, String column) {
        TablePos tablePos = ctx.getTablePos();
        DataSchema schema = tablePos.getSchema();
        
        int col = schema.getColumnIndex(column);
        if (col>=0) {
            DataRecord record = tablePos.getRecord();
            
            DataType type = schema.getColumnType(col);
            byte[] data = null;
            // Only type ids 2, read as Base64 text, and 17, read as raw bytes, are accepted.
            switch (type.getTypeId()) {
            case 2:
                data = ByteUtil.decodeBase64((String) record.getData(col));
                break;
            case 17:
                data = (byte[]) record.getData(col);
                break;
            default:
                ctx.error("Unexpected image data type: "+type.getTypeName());
                return null;
            }
            
            // Convert to PNG:
            
            try {
                // Any reader whose format name contains "PNG" means the bytes are passed on
                // without conversion.
                boolean isPng = false;
                try (ImageInputStream iis = ImageIO
                        .createImageInputStream(new ByteArrayInputStream(data))) {
                    Iterator<ImageReader> ite = ImageIO.getImageReaders(iis);
                    while (ite.hasNext()) {
                        ImageReader next = ite.next();
                        if (next.getFormatName().toUpperCase(Locale.ENGLISH).contains("PNG")) {
                            isPng = true;
                            break;
                        }
                    }
                }
                
                if (!isPng) {
                    // ImageIO.read returns null for data it cannot decode, which is reported
                    // as an error.
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                    if (image == null) {
                        ctx.error("Error reading bytes as image: no reader for this data");
                        return null;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(image, "PNG", baos);
                    data = baos.toByteArray();
                }
                
                return addMedia(t,data);
            } catch (IOException ioe) {
                ctx.error("Error reading bytes as image: "+ioe);
                return null;
            }
        } else {
            ctx.error("No such column: "+column);
            return null;
        }
    }
    
    /**
     * The data is always added with the MIME type image/png.
     */
    static String addMedia(Processor t, byte[] data) {
        return new MediaHandler(t).addMedia("image/png", data);
    }
}
