/*
 * Renders a Batik SVG document to raster output. toJpeg streams the document through a
 * JPEGTranscoder into a file and lets any failure propagate to the caller. convert uses
 * BufferedImageTranscoder to render an in-memory image at a requested size, logging transcoder
 * errors and returning null instead of throwing.
 */
package com.alvator.svg;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.w3c.dom.svg.SVGDocument;

public class SVGToImage
{
	public static void toJpeg(SVGDocument svgDoc, File file) throws Exception{
		TranscoderInput svgInput = new TranscoderInput( svgDoc );
		JPEGTranscoder transcoder = new JPEGTranscoder();
		// Batik reads JPEG quality on a 0-to-1 scale, so 0.8 gives smaller files at some loss of
		// detail.
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,new Float(.8));
		
        // The stream is opened before the try block, so if opening fails there is nothing to
        // close; once it is open, the finally block closes it even when transcoding throws.
        FileOutputStream ostream = new FileOutputStream(file);
        try{
            TranscoderOutput output = new TranscoderOutput(ostream);
            transcoder.transcode(svgInput, output);
            ostream.flush();
        }finally{
            ostream.close();
        }
	}
	
	/**
	 * Returns null when transcoding fails; width and height are passed as float hints and Batik
	 * scales to fit them.
	 */
	public static BufferedImage convert(SVGDocument svgDoc, Dimension dim) 
	{
		m_Log.info("convert to svg (" + dim.width + "," + dim.height + ")");
		TranscoderInput input = new TranscoderInput( svgDoc );
		BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
		try{
			// Both sides are given, so a Dimension of 200x100 becomes hints 200f and 100f.
			transcoder.addTranscodingHint( BufferedImageTranscoder.KEY_WIDTH, (float)dim.width );
			transcoder.addTranscodingHint( BufferedImageTranscoder.KEY_HEIGHT, (float)dim.height );
			// The output is unused because BufferedImageTranscoder keeps the image itself.
			transcoder.transcode( input, null);
		}catch(TranscoderException e){
			m_Log.error("Error in transcoder: " + e, e);
			return null;
		}
		
		// Reached only when transcode did not throw.
		return transcoder.getImage();
	}

	private static RenderingHints getRenderingHints(){
		RenderingHints hints = new RenderingHints(null);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		hints.put( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
		hints.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		hints.put( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		return hints;
	}
   /**
    * Static, so one logger serves every call to convert.
    */
   private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SVGToImage.class);
}
