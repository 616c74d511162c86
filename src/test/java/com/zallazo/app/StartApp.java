package com.zallazo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the app in Robolectric, its host here, against the exchange
 * stand-in. It launches StartUpActivity, follows it to the screen it reaches, prints that screen's
 * visible text and saves a picture of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = launch(StartUpActivity.class, null);
        for (Intent next = nextStarted(screen); next != null; next = nextStarted(screen)) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = launch(type, next);
        }
        Thread.sleep(2000);
        idle();
        View decor = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ": " + texts(decor));
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
