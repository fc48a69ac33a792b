package com.github.velvivex.palette;

import static com.github.velvivex.palette.controller.Controller.Command.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.github.velvivex.palette.controller.WordPad;
import com.github.velvivex.palette.view.ShapeMeasure.CircleMeasureShape;
import com.github.velvivex.palette.view.ShapeMeasure.LineMeasureShape;
import com.github.velvivex.palette.view.ShapeMeasure.RectMeasureShape;
import com.github.velvivex.palette.view.model.PathAndMeasureTextModel;
import com.github.velvivex.palette.view.model.TextModel;
import com.github.velvivex.palette.view.shape.ArrowLineShape;
import com.github.velvivex.palette.view.shape.CircleShape;
import com.github.velvivex.palette.view.shape.LineShape;
import com.github.velvivex.palette.view.shape.OvalShape;
import com.github.velvivex.palette.view.shape.Shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The drawing jobs, each driven as DrawPresenter's toolbar drives the board. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {

    private final Board board = new Board();

    @Test
    public void freeDrawThenEraserCutsTheStroke() {
        board.controller.setCommand(DRAW);
        board.drag(50, 50, 350, 110);
        assertEquals(Color.RED, board.color(200, 80));
        assertFalse(board.inked(200, 150));

        board.controller.setCommand(ERASER);
        board.controller.setStrokeWidth(20f);
        board.drag(200, 20, 200, 140);
        assertFalse(board.inked(200, 80));
        assertTrue(board.inked(100, 60));
    }

    @Test
    public void shapesDrawTheirOutline() {
        board.controller.setCommand(SHAPE);
        assertShape(new LineShape(), 50, 150, 350, 150, new float[][]{{200, 150}}, new float[][]{{200, 100}});
        // the barbs run back 20 px from the tip, 10 px to each side
        assertShape(new ArrowLineShape(), 50, 150, 350, 150, new float[][]{{340, 145}, {340, 155}}, new float[][]{{340, 130}});
        // ellipse in (100,100)-(300,200)
        assertShape(new OvalShape(), 100, 100, 300, 200, new float[][]{{100, 150}, {200, 100}}, new float[][]{{200, 150}});
        // circle in the 100 px square at the top left of the drag
        assertShape(new CircleShape(), 100, 100, 300, 200, new float[][]{{150, 100}, {100, 150}}, new float[][]{{150, 150}, {250, 150}});
    }

    private void assertShape(Shape shape, float x1, float y1, float x2, float y2, float[][] on, float[][] off) {
        board.controller.clear();
        board.controller.drawShape(shape);
        board.drag(x1, y1, x2, y2);
        for (float[] p : on) assertTrue(shape + " at " + p[0] + "," + p[1], board.inked(p[0], p[1]));
        for (float[] p : off) assertFalse(shape + " at " + p[0] + "," + p[1], board.inked(p[0], p[1]));
    }

    @Test
    public void measureShapesLabelInTheCalibrationUnit() {
        board.controller.drawShapeMeasure(new LineMeasureShape());
        board.controller.setCommand(SHAPE_MEASURE);
        board.drag(50, 150, 350, 150);
        assertEquals("30.00µm   ", label());
        assertTrue(board.inked(200, 150));

        board.controller.drawShapeMeasure(new RectMeasureShape());
        board.drag(100, 100, 300, 200);
        assertEquals("Length:20.00µm\nWidth:10.00µm\nArea:200.00µm²", label());
        assertTrue(board.inked(200, 200));

        board.controller.drawShapeMeasure(new CircleMeasureShape());
        board.drag(200, 150, 230, 190);
        assertEquals("Radius:5.00µm\nArea:78.54µm²", label());
        assertTrue(board.inked(250, 150));
    }

    private String label() {
        return ((PathAndMeasureTextModel) board.last()).getTextAction().invoke();
    }

    @Test
    public void protractorMeasuresTheAngleOfItsTwoArms() {
        board.controller.setCommand(PROTRACTOR_SHAPE);
        board.drag(300, 100, 100, 100);   // first arm, ending at the vertex
        board.drag(150, 200, 100, 250);   // second arm, ending at its end
        assertEquals("90.00°", ((PathAndMeasureTextModel) board.last()).getTextAction().invoke());
        assertTrue(board.inked(200, 100));
        assertTrue(board.inked(100, 200));
    }

    @Test
    public void textIsTypedAtTheTapAndCommittedWhenTextModeEnds() {
        WordPad pad = board.controller.drawText();
        board.controller.setCommand(TEXT);
        pad.setFontSize(40);
        pad.setFontColor(Color.GREEN);
        board.tap(100, 100);
        board.view.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        board.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        board.controller.setCommand(DISABLE);

        TextModel text = (TextModel) board.last();
        assertEquals("Hia", text.getText());
        assertEquals(40f, text.getPaint().getTextSize(), 0f);
        Bitmap picture = board.controller.toPicture();
        boolean green = false;
        for (int x = 100; x < 160; x++) {
            for (int y = 100; y < 140; y++) green |= picture.getPixel(x, y) == Color.GREEN;
        }
        assertTrue(green);
    }

    @Test
    public void selectMovesTheTouchedModelAndDeleteRemovesIt() {
        board.controller.setCommand(SHAPE);
        board.controller.drawShape(new LineShape());
        board.drag(50, 50, 150, 50);
        board.controller.setCommand(SELECT);
        board.drag(100, 50, 100, 150);
        assertTrue(board.inked(100, 150));
        assertFalse(board.inked(100, 50));

        board.controller.deleteSelected();
        board.controller.setCommand(DISABLE);
        assertFalse(board.inked(100, 150));
        assertTrue(board.models().isEmpty());
    }

    @Test
    public void explodeMovesRotatesAndScalesTheModelUnderTheFingers() {
        board.controller.setCommand(SHAPE);
        board.controller.drawShape(new LineShape());
        board.drag(100, 150, 300, 150);
        board.controller.setCommand(EXPLODE);

        board.drag(200, 150, 200, 200);   // move down 50
        assertTrue(board.inked(120, 200));
        assertFalse(board.inked(120, 150));

        // a quarter turn about the centre (200, 200)
        board.touch(MotionEvent.ACTION_DOWN, 150, 200);
        board.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 150, 200, 250, 200);
        board.twoFingers(MotionEvent.ACTION_MOVE, 0, 200, 150, 200, 250);
        board.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 200, 150, 200, 250);
        board.touch(MotionEvent.ACTION_UP, 200, 150);
        assertTrue(board.inked(200, 120));
        assertFalse(board.inked(120, 200));

        // fingers twice as far apart: twice as long (y 0..400)
        board.touch(MotionEvent.ACTION_DOWN, 200, 180);
        board.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 200, 180, 200, 220);
        board.twoFingers(MotionEvent.ACTION_MOVE, 0, 200, 160, 200, 240);
        board.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 200, 160, 200, 240);
        board.touch(MotionEvent.ACTION_UP, 200, 160);
        board.controller.setCommand(DISABLE);
        assertTrue(board.inked(200, 20));
        assertFalse(board.inked(120, 200));
    }

    @Test
    public void insertedBitmapFillsHalfTheBoardHeightAtItsCentre() {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        board.controller.setCommand(BITMAP);
        board.controller.drawBitmap(picture);
        board.controller.setCommand(DISABLE);
        // 150 px high, 300 px wide: (50, 75) - (350, 225)
        assertEquals(Color.BLUE, board.color(200, 150));
        assertEquals(Color.BLUE, board.color(60, 85));
        assertFalse(board.inked(200, 40));
    }

    @Test
    public void undoAndRedoStepThroughDrawingsAndMoves() {
        board.controller.setCommand(SHAPE);
        board.controller.drawShape(new LineShape());
        board.drag(50, 50, 150, 50);
        board.drag(50, 250, 150, 250);
        board.controller.setCommand(SELECT);
        board.drag(100, 50, 100, 100);
        board.controller.setCommand(DISABLE);
        assertTrue(board.inked(100, 100));

        board.controller.undo();   // the move
        assertTrue(board.inked(100, 50));
        assertFalse(board.inked(100, 100));
        board.controller.undo();   // a line
        board.controller.undo();   // the other line
        assertFalse(board.controller.hasUndo());
        assertFalse(board.inked(100, 50) || board.inked(100, 250));

        board.controller.redo();
        board.controller.redo();
        board.controller.redo();
        assertFalse(board.controller.hasRedo());
        assertTrue(board.inked(100, 100));
        assertTrue(board.inked(100, 250));
    }

    @Test
    public void pictureIsATransparentCopyAtTheBoardSize() {
        board.controller.setCommand(DRAW);
        board.drag(50, 50, 350, 50);
        Bitmap picture = board.controller.toPicture();
        assertEquals(400, picture.getWidth());
        assertEquals(300, picture.getHeight());
        assertEquals(Color.RED, picture.getPixel(200, 50));
        assertEquals(Color.TRANSPARENT, picture.getPixel(200, 200));
    }
}
