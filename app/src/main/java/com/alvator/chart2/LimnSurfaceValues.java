/*
 * Builds a 3D surface for a category dataset inside a chart world and colours it in bands at the
 * value axis positions. The constructor turns each cell between adjacent rows and columns into a
 * one-quad polyhedron held by a Value object. paintValues then walks the interior Y positions in
 * ordinal order, and splitValueIfNecessary recolours or cuts each polygon at that height through
 * splitPolygon. All steps share the world axes, the dataset and the m_Paints array, which must be
 * filled before any splitting starts.
 */
package com.alvator.chart2;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RangeD;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;
import com.alvator.limn.chart.ChartWorld;
import com.alvator.limn.chart.IAxisValues;
import com.alvator.limn.chart.NumberAxisValues;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;

public class LimnSurfaceValues
{
   /** Constructor.
    */
   public LimnSurfaceValues(
      LimnPlotJ plot,
      ChartWorld world,
      DatasetHolder datasetHolder)
   {
      super();
      m_Plot = plot;
      m_World = world;
      m_DatasetHolder = datasetHolder;

      // The holder must contain a CategoryDataset or this cast throws; rows become the Z direction
      // and columns the X direction.
      m_Dataset = (CategoryDataset)m_DatasetHolder.getDataset();
      int rowCount = m_Dataset.getRowCount();
      int colCount = m_Dataset.getColumnCount();
      IAxisValues xValues = m_World.getBottomLeftAxisValues();
      IAxisValues yValues = m_World.getLeftAxisValues();
      IAxisValues zValues = m_World.getBottomRightAxisValues();

      // One paint per position on the value axis. Index 0 colours the whole surface first, and
      // later indices colour the bands above each split height.
      m_Paints = m_Plot.getPaints(yValues.getPositionCount());

      List<Value> values = new ArrayList<Value>();
      // Cells span adjacent key pairs, so a dataset with fewer than two rows or two columns
      // produces no cells at all.
      for (int rowIndex = 0; rowIndex < rowCount - 1; rowIndex++)
      {
         Comparable row1 = m_Dataset.getRowKey(rowIndex);
         Comparable row2 = m_Dataset.getRowKey(rowIndex + 1);
         // X, Z and the Y values from value() all scale axis locations by the same 200.0, so the
         // surface keeps its proportions. paintValues uses that factor too, so its split heights
         // line up with these vertices.
         double zValue1 = 200.0 * zValues.getLocation(row1);
         double zValue2 = 200.0 * zValues.getLocation(row2);
         for (int colIndex = 0; colIndex < colCount - 1; colIndex++)
         {
            Comparable col1 = m_Dataset.getColumnKey(colIndex);
            Comparable col2 = m_Dataset.getColumnKey(colIndex + 1);
            double xValue1 = 200.0 * xValues.getLocation(col1);
            double xValue2 = 200.0 * xValues.getLocation(col2);

            double yValue_r1c1 = value(yValues, row1, col1);
            double yValue_r1c2 = value(yValues, row1, col2);
            double yValue_r2c1 = value(yValues, row2, col1);
            double yValue_r2c2 = value(yValues, row2, col2);

            int pointCount = 4;
            double[] x = new double[pointCount];
            double[] y = new double[pointCount];
            double[] z = new double[pointCount];

            // Corners run r1c1, r1c2, r2c2, r2c1, so points 0 to 3 go round the cell edge in order
            // and adjacent indices share an edge.
            z[0] = zValue1;
            x[0] = xValue1;
            y[0] = yValue_r1c1;

            z[1] = zValue1;
            x[1] = xValue2;
            y[1] = yValue_r1c2;

            z[2] = zValue2;
            x[2] = xValue2;
            y[2] = yValue_r2c2;

            z[3] = zValue2;
            x[3] = xValue1;
            y[3] = yValue_r2c1;
            ArrayOf3dPoints points =
               new ArrayOf3dPoints(x, y, z, pointCount);

            // The single polygon lists the corners as 2, 1, 0, 3, which walks the same loop in the
            // opposite direction to the point order.
            Polyhedron polyhedron = 
               new Polyhedron(points,
               new IndexingPolygon[]{
                  new RenderedPolygon(new int[]{2, 1, 0, 3}, m_Paints[0])
               });
            values.add(new Value(m_World, new Point3d(), new Angle3d(), polyhedron));
         }
      }
   
      paintValues(values);
   }

   ////////////////////////////////////////////////////////////////////////
   // Protected
   ////////////////////////////////////////////////////////////////////////

   protected void paintValues(List<Value> values)
   {      
      IAxisValues yValues = m_World.getLeftAxisValues();

      // Ordinals run from 1 to length-2. With five paints, the surface is split at positions 1, 2
      // and 3 and those parts take paints 1, 2 and 3. Each pass sees the halves made by earlier
      // passes.
      for (int ordinal = 1; ordinal < m_Paints.length - 1; ordinal++)
      {
         // The value axis must be a NumberAxisValues here, or the cast throws.
         double yValue = 200.0 * 
            ((NumberAxisValues)yValues).getPosition(ordinal).location;
         m_Log.debug("Splitting surface at " + yValue);
         for (Value value : values)
         {
            splitValueIfNecessary(value, yValue, m_Paints[ordinal]);
         }
      }
   }

   protected void splitValueIfNecessary(
      Value value,        
      double yValue,
      ShadedColor newColor)
   {
      Polyhedron polyhedron = value.getPolyhedron();
      ArrayOf3dPoints vertices = 
         polyhedron.getVertices();
      int polygonCount = polyhedron.getPolygonCount();
      // After a split the loop moves on to the rebuilt polyhedron and steps past the extra half at
      // polygonIndex + 1, which is not revisited at this level and gets newColor when it lies
      // above.
      for (int polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++)
      {
         IndexingPolygon polygon = polyhedron.getPolygon(polygonIndex);
         RangeD yRange = getYRange(polygon.getIndices(), vertices);
         // A vertex lying exactly on yValue counts as both below and above. So only a polygon with
         // min < yValue < max is split, and one that only touches the line is left alone or
         // recoloured whole.
         if (yRange.max <= yValue)
         {
            // Polygon falls below split - do nothing.
         }
         else if (yRange.min >= yValue)
         {
            // Polygon falls above split - just fix the colour!
            polygon.setShadedColor(newColor.makeClone());
         }
         else
         {
            splitPolygon(value, polygon, polygonIndex, yValue,
               newColor);
            // The polyhedron is replaced only when the split succeeds. If splitPolygon logs an
            // error and returns, the same polyhedron stays and no index is skipped.
            if (value.getPolyhedron() != polyhedron)
            {
               polyhedron = value.getPolyhedron();
               vertices = polyhedron.getVertices();
               polygonIndex++;
               polygonCount++;
            }
         }
      }
   }

   protected void splitPolygon(
      Value value,        
      IndexingPolygon polygon,
      int polygonIndex,
      double yValue,
      ShadedColor newColor)
   {
      Polyhedron polyhedron = value.getPolyhedron();
      ArrayOf3dPoints vertices = 
         polyhedron.getVertices();
      int[] indices = polygon.getIndices();
      int first1, last1;
      Point3d newPoint1, newPoint2;
      int[] loop1, loop2;

      // The branch depends on which side vertex 0 lies. The run of vertices starting at first1
      // lies on the other side, and last1 marks where the loop crosses back. Example: y values 0,
      // 5, 10, 3 split at 4 give first1 = 1 and last1 = 3.
      if (vertices.y[indices[0]] <= yValue)
      {
         first1 = firstYAbove(vertices, indices, 1, yValue);
         if (first1 < 0)
         {
            m_Log.error("Can't split - firstYAbove is -ve");
            return;
         }
         last1 = firstYBelow(vertices, indices, first1 + 1, yValue);
         // No vertex crosses back after first1, so the return crossing lies on the closing edge
         // from the last vertex to vertex 0. Zero marks that case for the loop builders and for
         // wrap.
         if (last1 < 0)
         {
            last1 = 0;
         }
         // The cut points lie on the edge entering first1 and the edge entering last1. With last1
         // = 0, wrap turns -1 into the last index, giving the closing edge.
         newPoint1 = getYPoint(
            vertices.getPoint(indices[first1 - 1]),
            vertices.getPoint(indices[first1]),
            yValue);
         newPoint2 = getYPoint(
            vertices.getPoint(indices[wrap(last1 - 1, indices)]),
            vertices.getPoint(indices[last1]),
            yValue);

         ArrayOf3dPoints newVertices = 
            new ArrayOf3dPoints(2);
         newVertices.setPoint(0, newPoint1);
         newVertices.setPoint(1, newPoint2);

         // The two halves take slots polygonIndex and polygonIndex + 1, and every later polygon
         // moves up one slot. All polygons are cloned into a new polyhedron rather than edited in
         // place.
         IndexingPolygon[] polygons = 
            new IndexingPolygon[polyhedron.getPolygonCount() + 1];
         for (int index = 0; index < polygonIndex; index++)
         {
            polygons[index] = polyhedron.getPolygon(index).makeClone();
         }
         for (int index = polygonIndex + 1; index < polyhedron.getPolygonCount(); index++)
         {
            polygons[index + 1] = polyhedron.getPolygon(index).makeClone();
         }

         // The new points sit at indices npoints and npoints + 1, after the old vertices. The y 0,
         // 5, 10, 3 example with indices a, b, c, d gives loop1 = a, N, N+1, d below the line and
         // loop2 = N, b, c, N+1 above it.
         loop1 = buildFirstLoop(indices, first1, last1, vertices.npoints);
         loop2 = buildLastLoop(indices, first1, last1, vertices.npoints);
         // In this branch loop1 holds vertex 0 and lies below the line, so it keeps the old colour
         // while loop2 takes newColor.
         polygons[polygonIndex] = new RenderedPolygon(loop1,
            polygon.getShadedColor().makeClone());
         polygons[polygonIndex + 1] = new RenderedPolygon(loop2,
            newColor.makeClone());

         value.setPolyhedron(
            new Polyhedron(new ArrayOf3dPoints(vertices, newVertices),
               polygons));      
      }
      else
      {
         // Mirror of the first branch: vertex 0 lies above the line, so loop1 is the upper part
         // and gets newColor, and loop2 keeps the old colour.
         first1 = firstYBelow(vertices, indices, 1, yValue);
         if (first1 < 0)
         {
            m_Log.error("Can't split - firstYBelow is -ve");
            return;
         }
         last1 = firstYAbove(vertices, indices, first1 + 1, yValue);
         if (last1 < 0)
         {
            last1 = 0;
         }
         newPoint1 = getYPoint(
            vertices.getPoint(indices[first1 - 1]),
            vertices.getPoint(indices[first1]),
            yValue);
         newPoint2  = getYPoint(
            vertices.getPoint(indices[wrap(last1 - 1, indices)]),
            vertices.getPoint(indices[last1]),
            yValue);

         ArrayOf3dPoints newVertices = 
            new ArrayOf3dPoints(2);
         newVertices.setPoint(0, newPoint1);
         newVertices.setPoint(1, newPoint2);

         IndexingPolygon[] polygons = 
            new IndexingPolygon[polyhedron.getPolygonCount() + 1];
         for (int index = 0; index < polygonIndex; index++)
         {
            polygons[index] = polyhedron.getPolygon(index).makeClone();
         }
         for (int index = polygonIndex + 1; index < polyhedron.getPolygonCount(); index++)
         {
            polygons[index + 1] = polyhedron.getPolygon(index).makeClone();
         }

         loop1 = buildFirstLoop(indices, first1, last1, vertices.npoints);
         loop2 = buildLastLoop(indices, first1, last1, vertices.npoints);
         polygons[polygonIndex] = new RenderedPolygon(loop1,
            newColor.makeClone());
         polygons[polygonIndex + 1] = new RenderedPolygon(loop2,
            polygon.getShadedColor().makeClone());

         value.setPolyhedron(
            new Polyhedron(new ArrayOf3dPoints(vertices, newVertices),
               polygons));
      }      
   }

   /**
    * Returns the part holding vertex 0: vertices before first, both cut points, then vertices from
    * last to the end unless last is 0. Since first is at least 1, the loop always has three or
    * more entries.
    */
   private static int[] buildFirstLoop(
      int[] indices,
      int first,
      int last,
      int base)
   {
      List<Integer> loop = new ArrayList<Integer>();

      int index = 0;
      while(index < first)
      {
         loop.add(indices[index++]);
      }
      loop.add(base);
      loop.add(base + 1);
      if (last > 0)
      {
         index = last;
         while(index < indices.length)
         {
            loop.add(indices[index++]);
         }
      }

      int[] resultLoop = new int[loop.size()];
      for (index = 0; index < resultLoop.length; index++)
      {
         resultLoop[index] = loop.get(index);
      }
      if (resultLoop.length < 3)
      {
         throw new IllegalArgumentException("buildFirstLoop first=" + first + 
            " last=" + last);
      }
      return resultLoop;
   }

   /**
    * Returns the part without vertex 0: the first cut point, vertices from first up to last (or to
    * the end when last is 0), then the second cut point.
    */
   private static int[] buildLastLoop(
      int[] indices,
      int first,
      int last,
      int base)
   {
      List<Integer> loop = new ArrayList<Integer>();

      if (last == 0)
      {
         last = indices.length;
      }

      loop.add(base);
      int index = first;
      while(index < last)
      {
         loop.add(indices[index++]);
      }
      loop.add(base + 1);
 
      int[] resultLoop = new int[loop.size()];
      for (index = 0; index < resultLoop.length; index++)
      {
         resultLoop[index] = loop.get(index);
      }
      if (resultLoop.length < 3)
      {
         throw new IllegalArgumentException("buildLastLoop first=" + first + 
            " last=" + last);
      }
      return resultLoop;
   }

   /**
    * Brings an index into 0 to length-1 by adding or subtracting the array length. For example, -1
    * on four indices gives 3.
    */
   private static int wrap(
      int index,
      int[] indices)
   {
      while (index < 0)
      {
         index += indices.length;
      }
      while (index >= indices.length)
      {
         index -= indices.length;
      }
      return index;
   }

   /**
    * Linear interpolation along the edge at the given Y. With p1.y 0, p2.y 10 and yLimit 4, k is
    * 0.4 and X and Z move 40% of the way. An edge lying flat at yLimit gives its end point p2.
    */
   protected static Point3d getYPoint(Point3d p1, Point3d p2, double yLimit)
   {
      double deltaY = p2.y - p1.y;
      double k = (deltaY == 0.0) ? 1.0 : (yLimit - p1.y) / deltaY;
      double newX = p1.x + (p2.x - p1.x) * k;
      double newZ = p1.z + (p2.z - p1.z) * k;
      return new Point3d(newX, yLimit, newZ);
   }

   /**
    * Scans from startInx to the end and returns the first index whose vertex y is at or above
    * testY. It returns -1 if there is none and never wraps round to index 0.
    */
   protected int firstYAbove(
      ArrayOf3dPoints vertices,
      int[] indices,
      int startInx,
      double testY)
   {
      for (int index = startInx; index < indices.length; index++)
      {
         if (vertices.y[indices[index]] >= testY)
         {
            return index;
         }
      }
      return -1;
   }

   /**
    * Same scan as firstYAbove, but it looks for y at or below testY.
    */
   protected int firstYBelow(
      ArrayOf3dPoints vertices,
      int[] indices,
      int startInx,
      double testY)
   {
      for (int index = startInx; index < indices.length; index++)
      {
         if (vertices.y[indices[index]] <= testY)
         {
            return index;
         }
      }
      return -1;
   }

   /**
    * Needs at least one index. The else branch is enough because a value below the current minimum
    * cannot also exceed the maximum, which starts equal to it.
    */
   protected RangeD getYRange(
      int[] indices,
      ArrayOf3dPoints vertices)
   {
      int index = 0;
      double minY = vertices.y[indices[index]];
      double maxY = minY;
      for (index = 1; index < indices.length; index++)
      {
         double testY = vertices.y[indices[index]];
         if (testY < minY)
         {
            minY = testY;
         }
         else
         {
            if (testY > maxY)
            {
               maxY = testY;
            }
         }
      }
      return new RangeD(minY, maxY);
   }

   ////////////////////////////////////////////////////////////////////////
   // Private
   ////////////////////////////////////////////////////////////////////////

   private double value(
      IAxisValues yValues,
      Comparable row,
      Comparable col)
   {
      double result = 0.0;
      try
      {
         Number value = m_Dataset.getValue(row, col);
         if (value == null)
         {
            // Don't attempt to modify result (initialised to zero).
         }
         else
         {
            result = 200.0 * yValues.getLocation(value);
         }
      }
      catch (UnknownKeyException e)
      {
         // Don't attempt to modify result (initialised to zero).
      }
      return result;
   }

   private LimnPlotJ m_Plot;
   private ChartWorld m_World;
   private DatasetHolder m_DatasetHolder;
   private CategoryDataset m_Dataset;

   private ShadedColor[] m_Paints;

   private static final ElxLoggerJ m_Log =
      ElxLoggerJ.getLogger(LimnSurfaceValues.class);

   /**
    * A surface cell placed at the world origin with a default angle. Every polyhedron change goes
    * through the one-argument setPolyhedron, which always passes the point (1, 1, 1).
    */
   private static class Value extends Object3d
   {
      public Value(
         World world,
         Point3d position,
         Angle3d angle,
         Polyhedron polyhedron)
      {
         super(world, position, angle);
         setPolyhedron(polyhedron);
      }

      public void setPolyhedron(Polyhedron polyhedron)
      {
         super.setPolyhedron(polyhedron, new Point3d(1.0, 1.0, 1.0));
      }
   }
}
