package com.github.velvivex.palette;

import static com.github.velvivex.palette.controller.Controller.Command.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.github.velvivex.palette.controller.ControllerImpl;
import com.github.velvivex.palette.view.model.CalibrationPathModel;
import com.github.velvivex.palette.view.shape.LineShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The rules the drawing jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {

    private final Board board = new Board();

    @Test
    public void everyTouchReachesTheHandlerAndADisabledBoardDrawsNothing() {
        List<Integer> actions = new ArrayList<>();
        board.controller.setEventHandler(event -> actions.add(event.getAction()));
        board.drag(50, 50, 350, 50);
        assertTrue(board.models().isEmpty());
        board.controller.setCommand(DRAW);
        board.drag(50, 50, 350, 50);
        assertEquals(1, board.models().size());
        assertEquals(14, actions.size());
    }

    @Test
    public void leavingTheEraserGivesThePenBack() {
        board.controller.setCommand(ERASER);
        assertNotNull(board.controller.getMPaint().getXfermode());
        board.controller.setCommand(DRAW);
        assertNull(board.controller.getMPaint().getXfermode());
        board.drag(50, 50, 350, 50);
        assertEquals(Color.RED, board.color(200, 50));
    }

    @Test
    public void withoutMultiTouchOnlyTheFirstFingerDraws() {
        board.controller.setMultiTouch(false);
        board.controller.setCommand(DRAW);
        board.touch(MotionEvent.ACTION_DOWN, 50, 50);
        board.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 50, 50, 250);
        board.twoFingers(MotionEvent.ACTION_MOVE, 0, 350, 50, 350, 250);
        board.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 350, 50, 350, 250);
        board.touch(MotionEvent.ACTION_UP, 350, 50);
        assertEquals(1, board.models().size());
        assertFalse(board.inked(200, 250));
    }

    @Test
    public void aBoardZoomedByItsParentScalesItsDrawingAndTheTouches() {
        board.controller.setCommand(SHAPE);
        board.controller.drawShape(new LineShape());
        board.drag(50, 50, 150, 50);
        board.resize(800, 600);
        assertEquals(800, board.controller.toPicture().getWidth());
        assertTrue(board.inked(200, 100));
        board.drag(400, 400, 600, 400);
        assertTrue(board.inked(500, 400));

        board.resize(500, 300);   // another shape: a new bitmap, unscaled
        assertTrue(board.inked(100, 50));
        assertFalse(board.inked(200, 100));
    }

    @Test
    public void aLayerMadeBeforeLayoutDoesNotFail() {
        ControllerImpl controller = new ControllerImpl(board.activity);
        controller.setCommand(DRAW);
        controller.setCommand(SELECT);
        assertEquals(SELECT, controller.getCommand());
    }

    @Test
    public void calibrationLineReportsItsLengthAndCanBeResizedOrRemoved() {
        board.controller.setCommand(CALIBRATION);
        board.drag(100, 150, 300, 150);
        assertEquals(200f, board.calibration.calibrationPixel, 0.01f);
        assertEquals("400px   ", ((CalibrationPathModel) board.last()).getText());

        board.controller.updateCalibrationPathLength(100f);
        CalibrationPathModel line = (CalibrationPathModel) board.last();
        assertEquals(200f, line.getEndPoint().getFirst(), 0.01f);
        assertEquals("200px   ", line.getText());

        board.controller.removeCalibrationPath();
        assertTrue(board.models().isEmpty());
        board.controller.addCalibrationPathLength(100f);
        line = (CalibrationPathModel) board.last();
        assertEquals(150f, line.getStartPoint().getFirst(), 0.01f);
        assertEquals(250f, line.getEndPoint().getFirst(), 0.01f);
    }

    @Test
    public void aNewColourReachesOnlyTheSelectedModels() {
        board.controller.setCommand(SHAPE);
        board.controller.drawShape(new LineShape());
        board.drag(50, 50, 150, 50);
        board.drag(50, 250, 150, 250);
        Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        board.controller.setCommand(BITMAP);
        board.controller.drawBitmap(picture);
        board.controller.setCommand(SELECT);
        board.drag(40, 40, 280, 230);   // a box round the first line and the picture
        board.controller.setStrokeColorAndUpdate(Color.GREEN);   // a picture keeps its colours
        board.controller.setCommand(DISABLE);
        assertEquals(Color.GREEN, board.color(100, 50));
        assertEquals(Color.RED, board.color(100, 250));
    }

    @Test
    public void undoAndRedoWithoutHistoryDoNothing() {
        board.controller.undo();
        board.controller.redo();
        assertFalse(board.controller.hasUndo());
        assertFalse(board.controller.hasRedo());
    }
}
