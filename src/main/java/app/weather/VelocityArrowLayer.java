/*
 * Lays out current arrows for the grid of the "VELU" variable. It walks the grid points in the
 * view's latitude range and drops those outside the west and east bounds. For each remaining
 * point, it measures the on-screen distance to its right and lower neighbours. From these it
 * derives power-of-two strides for arrows, about 30 dp apart, and for labels, about 60 dp apart.
 * Points on the arrow lattice become Arrow objects. Their velocity components are then filled in
 * and handed to drawArrows.
 */
package app.weather;

import android.graphics.Point;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class VelocityArrowLayer extends ArrowLayer2 {
    private Calendar calendar = Calendar.getInstance();
    /**
     * Taken from settings.layerType and passed to drawArrows as the arrow size.
     */
    private int arrowSize;
    private boolean showLabels;

    public VelocityArrowLayer(MapContext chartView, String key, MeteoDataSource dataSource) {
        super(chartView, key, dataSource);
        GeoUtils.trace();
        arrowSize = settings.layerType;
        showLabels = settings.showLabels;
        ((KustFijnLayer)data).updateSourceFlags(this);
    }

    @Override
    public boolean updateScale() {
        KustFijnLayer data = (KustFijnLayer)this.data;
        KustFijnLayer.WeatherData weatherData = data.data;
        if (weatherData == null)
            return false;

        KustFijnLayer.Grid velocityGrid = null;
        for (KustFijnLayer.Variable variable : weatherData.variables) {
            if (variable.name.equals("VELU")) {
                velocityGrid = weatherData.grids[variable.gridIndex];
                break;
            }
        }
        if (velocityGrid == null)
            return false;

        // The preference defaults to -1. A value of 1 starts each update with an empty labelFlags
        // list.
        int numberDensityPos = host.preferences.getInt("numberDensityPos", -1);
        this.labelMode = numberDensityPos;
        if (numberDensityPos == 1) {
            labelFlags = new ArrayList<>();
        }

        KustFijnLayer.Variable velocityVariable = data.findVariable("VELU");
        data.selectTimeFrame(velocityVariable, host.currentTime);
        if (data.frameIndex == -1)
            return false;

        int[] sortedIndexRange = new int[2];
        velocityGrid.findSortedRange(sortedIndexRange, host.overlay.bounds.south, host.overlay.bounds.north);

        ArrayList<Arrow> arrows = new ArrayList<>();

        // The range is inclusive at both ends. pointIds maps each sorted position to its row-major
        // grid position, while lat and lon are read by sorted position.
        for (int sortedIndex = sortedIndexRange[0]; sortedIndex <= sortedIndexRange[1]; ++sortedIndex) {
            int pointIndex = velocityGrid.pointIds[sortedIndex];
            double lat = velocityGrid.lat[sortedIndex];
            // The grid's lat array holds the longitudes, so these checks compare longitude against
            // the west/east bounds. The first one handles a view where west is greater than east.
            if (host.overlay.bounds.west > host.overlay.bounds.east && lat < host.overlay.bounds.west && lat > host.overlay.bounds.east)
                continue;
            if (host.overlay.bounds.west < host.overlay.bounds.east && lat < host.overlay.bounds.west)
                continue;
            if (host.overlay.bounds.west < host.overlay.bounds.east && lat > host.overlay.bounds.east)
                continue;

            int arrowSpacingPx = GeoUtils.dpToPx(30);
            int spacingPx = GeoUtils.dpToPx(60);

            // Allocated once per grid, and then reused across updates. Each visited slot is
            // overwritten below with the pixel distance to the right neighbour, or FILL_HIGH when
            // there is none.
            if (velocityGrid.values == null) {
                velocityGrid.values = new float[velocityGrid.cellCount];
                Arrays.fill(velocityGrid.values, KustFijnLayer.Grid.FILL_LOW);
            }

            // With no right neighbour the column stride stays Integer.MAX_VALUE. Since x %
            // MAX_VALUE equals x, such a point passes the check below only in column 0.
            int stepLG = Integer.MAX_VALUE, step1State = stepLG, stepLH = stepLG;
            Point scrPos1 = null;
            // The right neighbour exists when the point is not in the last column and the next
            // cell is not -1.
            if ((pointIndex + 1) % velocityGrid.cols != 0 && velocityGrid.cellIndex[pointIndex + 1] != -1) {
                int neighborPointIndex = velocityGrid.cellIndex[pointIndex + 1];
                scrPos1 = host.overlay.projectToPixel(new GeoPoint(velocityGrid.lon[sortedIndex], velocityGrid.lat[sortedIndex]));
                Point scrPosN = host.overlay.projectToPixel(new GeoPoint(velocityGrid.lon[neighborPointIndex], velocityGrid.lat[neighborPointIndex]));
                velocityGrid.values[sortedIndex] = (float) Math.sqrt(Math.pow(scrPos1.x - scrPosN.x, 2) + Math.pow(scrPos1.y - scrPosN.y, 2));
            } else {
                velocityGrid.values[sortedIndex] = KustFijnLayer.Grid.FILL_HIGH;
            }
            if (velocityGrid.values[sortedIndex] != KustFijnLayer.Grid.FILL_HIGH) {
                // For example, with 75 px for 30 dp, 150 px for 60 dp and a 20 px neighbour
                // distance, the arrow stride is 4 + 1 = 5, rounded up to 8. The label stride is 7
                // + 1 = 8, which stays 8.
                stepLG = (int) (arrowSpacingPx / velocityGrid.values[sortedIndex]) + 1;
                for (step1State = 1; step1State < stepLG; step1State *= 2) {
                }
                stepLH = (int) (spacingPx / velocityGrid.values[sortedIndex]) + 1;
                for (stepLG = 1; stepLG < stepLH; stepLG *= 2) {
                }
            }

            int spacingG = Integer.MAX_VALUE, stepGState = spacingG, spacingGH = spacingG;
            // The lower neighbour exists when the point is not in the last row and the cell one
            // row down is not -1. Its strides are computed the same way as for columns.
            if (pointIndex / velocityGrid.cols != velocityGrid.rows - 1 && velocityGrid.cellIndex[pointIndex + velocityGrid.cols] != -1) {
                int neighborPointIndex = velocityGrid.cellIndex[pointIndex + velocityGrid.cols];
                if (scrPos1 == null) {
                    scrPos1 = host.overlay.projectToPixel(new GeoPoint(velocityGrid.lon[sortedIndex], velocityGrid.lat[sortedIndex]));
                }
                Point scrPosN = host.overlay.projectToPixel(new GeoPoint(velocityGrid.lon[neighborPointIndex], velocityGrid.lat[neighborPointIndex]));
                float distanceG = (float) Math.sqrt(Math.pow(scrPos1.x - scrPosN.x, 2) + Math.pow(scrPos1.y - scrPosN.y, 2));
                spacingG = (int) (arrowSpacingPx / distanceG) + 1;
                for (stepGState = 1; stepGState < spacingG; stepGState *= 2) {
                }
                spacingGH = (int) (spacingPx / distanceG) + 1;
                for (spacingG = 1; spacingG < spacingGH; spacingG *= 2) {
                }
            }

            int x = pointIndex % velocityGrid.cols;
            int y = pointIndex / velocityGrid.cols;
            // With combined sources, arrows appear at most every second column and row.
            if (((KustFijnLayer)data).hasCombinedSources) {
                step1State = Math.max(2,step1State);
                stepGState = Math.max(2,stepGState);
            }

            // Only points whose column and row are multiples of the arrow strides become arrows.
            if (x%step1State > 0 || y%stepGState > 0)
                continue;

            Arrow arrow = new Arrow();
            Point scrPos2;
            // With no neighbour projected, the point is projected straight into buffer
            // coordinates.
            if (scrPos1 == null) {
                scrPos2 = host.overlay.projectToBufferPixel(new GeoPoint(velocityGrid.lon[sortedIndex], lat));
            } else {
                scrPos2 = new Point(host.overlay.toBufferX(scrPos1.x), host.overlay.toBufferY(scrPos1.y));
            }
            arrow.screenPoint = scrPos2;
            arrow.index = sortedIndex;
            // Without combined sources, this is true for arrows off the coarser label lattice. For
            // example, with a label stride of 8, column 4 is true and column 8 is false. With
            // combined sources it is always false.
            arrow.labelled = !((KustFijnLayer)data).hasCombinedSources && (x%stepLG != 0 || y%spacingG != 0);
            arrows.add(arrow);
        }

        for (int i = 0; i < arrows.size(); ++i) {
            double[] velocity;
            // Arrows for which no velocity is found keep their default components.
            if (arrows.get(i).index >= 0)
                velocity = data.velocityAt(arrows.get(i).index);
            else
                velocity = data.interpolateVelocity(arrows.get(i).eastward, arrows.get(i).northward);
            if (velocity == null)
                continue;
            arrows.get(i).eastward = velocity[0];
            arrows.get(i).northward = velocity[1];
        }
        drawArrows(arrows, arrowSize,true, showLabels);
        return true;
    }


}
