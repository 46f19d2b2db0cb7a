/*
 * Plays a timed startup film in Compose: four crossfading shots, a wave band, then an end card
 * with a logo, lettering and credits, with a melody underneath. One elapsed-millisecond counter
 * drives everything: a frame loop advances it while the activity is resumed, and every alpha, zoom
 * and offset is derived from it through the easing helpers below. Pausing the activity stops the
 * loop and pauses the melody. Resuming continues from the stored elapsed value. When the counter
 * reaches the film length, the melody has faded to silence and the completion callback fires.
 */
package org.obvivio.field

import android.graphics.Paint
import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.min

/**
 * Total film length in milliseconds. The frame loop runs until elapsed reaches it, and the melody
 * fades over its last 300 ms.
 */
private const val FilmDuration = 4_800L

/**
 * Smoothstep easing: clamps to 0..1, then applies 3t² − 2t³ so motion starts and stops gently. For
 * example, 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 gives exactly 0.5.
 */
private fun smooth(value: Float): Float {
    val t = value.coerceIn(0f, 1f)
    return t * t * (3 - 2 * t)
}

/**
 * Eased progress of an animation that begins at start and lasts duration, both in seconds. It is 0
 * before start and 1 after start + duration.
 */
private fun phase(time: Float, start: Float, duration: Float): Float =
    smooth((time - start) / duration)

/**
 * Visibility envelope of one shot: it fades in over 0.18 s from start and fades out over the 0.20
 * s ending at end. For start 0.70 and end 1.65, it rises from 0.70 to 0.88, holds at 1, then falls
 * from 1.45 to 1.65.
 */
private fun shot(time: Float, start: Float, end: Float): Float =
    phase(time, start, 0.18f) * (1 - phase(time, end - 0.20f, 0.20f))

/**
 * Builds a filled band along the bottom edge of the drawing area, with a curved top edge. The
 * curve starts at 65% of the height on the left and ends at 8% on the right. A negative y lifts
 * the whole edge upward by that many pixels.
 */
private fun DrawScope.wave(y: Float) = Path().apply {
    moveTo(0f, size.height)
    lineTo(0f, size.height * 0.65f + y)
    cubicTo(
        size.width * 0.35f,
        size.height * 0.18f + y,
        size.width * 0.75f,
        -size.height * 0.10f + y,
        size.width,
        size.height * 0.08f + y
    )
    lineTo(size.width, size.height)
    close()
}

/**
 * Composes the film full-screen and calls done once the elapsed time reaches the film length. The
 * activity supplies lifecycle, window, assets and the media context.
 */
@Composable
fun StartupScreen(activity: ComponentActivity, done: () -> Unit) {
    // Milliseconds of film shown so far. It survives pauses, so the film resumes where it stopped.
    var elapsed by remember { mutableLongStateOf(0L) }

    // Seeded from the current lifecycle state so the first composition already knows whether to
    // play. The observer below keeps it updated afterwards.
    var activityIsVisible by remember {
        mutableStateOf(
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
    }

    // Lets the long-running frame loop invoke the latest done lambda without restarting the effect
    // when the caller passes a new one.
    val currentDone = rememberUpdatedState(done)
    // Created once per composition. The nullable calls below cover a player that could not be
    // created. It is released only in onDispose.
    val player = remember { MediaPlayer.create(activity, R.raw.launch_melody) }

    // Keyed on the activity, so the observer, the pane title and the player release are tied to
    // this screen's lifetime.
    DisposableEffect(activity) {
        val decorView = activity.window.decorView
        // Saved so the window's previous accessibility pane title can be restored when the screen
        // leaves composition.
        val previousTitle = ViewCompat.getAccessibilityPaneTitle(decorView)

        ViewCompat.setAccessibilityPaneTitle(
            decorView,
            "ACMEORG startup film"
        )

        // Maps resume and pause events onto activityIsVisible, which restarts the playback effect.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> activityIsVisible = true
                Lifecycle.Event.ON_PAUSE -> activityIsVisible = false
                else -> Unit
            }
        }

        activity.lifecycle.addObserver(lifecycleObserver)

        // Removing the observer stops updates to state that is leaving composition.
        onDispose {
            activity.lifecycle.removeObserver(lifecycleObserver)
            player?.apply {
                // Wrapped because MediaPlayer throws IllegalStateException when queried or stopped
                // in an invalid state. release() still runs afterwards.
                runCatching {
                    if (isPlaying) stop()
                }
                release()
            }
            ViewCompat.setAccessibilityPaneTitle(
                decorView,
                previousTitle
            )
        }
    }

    // Relaunched on every visibility change. Going invisible cancels the running frame loop and
    // takes the else branch, which pauses the melody.
    LaunchedEffect(activityIsVisible) {
        if (activityIsVisible) {
            player?.start()

            // Resume the film from where it stopped when the activity was paused.
            val elapsedAtResume = elapsed
            // The first frame time after resuming becomes the baseline, so time spent paused is
            // not counted. For example, if elapsed was 1200 at resume and a frame arrives 500 ms
            // after the baseline, elapsed becomes 1700.
            val resumedAtNanos = withFrameNanos { it }

            while (elapsed < FilmDuration) {
                withFrameNanos { frameNanos ->
                    elapsed =
                        elapsedAtResume +
                                ((frameNanos - resumedAtNanos) / 1_000_000L)
                }

                // Fade the melody out over the last 300 ms.
                val remaining = FilmDuration - elapsed
                // Linear fade driven by the milliseconds still to play. 150 ms left gives volume
                // 0.5; anything above 300 ms stays clamped at 1.
                val volume = (remaining / 300f).coerceIn(0f, 1f)
                player?.setVolume(volume, volume)
            }

            // Reached only after the loop finishes, because cancellation on pause aborts the
            // coroutine before this line.
            currentDone.value()
        } else {
            if (player?.isPlaying == true) {
                // The null check on player also smart-casts it, so pause() can be called directly.
                player.pause()
            }
        }
    }

    // Elapsed time in seconds. All the shot and end-card timings below use this unit.
    val t = elapsed / 1000f

    // Reads the outline path data from assets once, then parses it into an android.graphics.Path.
    // The outline is used as the clip for the dot map.
    val india = remember {
        val data = activity.assets.open("india-path.txt")
            .bufferedReader()
            .use { it.readText() }

        PathParser.createPathFromPathData(data)
    }

    // Max height drives the artwork offset and height, so the layout scales with the screen rather
    // than using fixed dp.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
        val artTop = maxHeight * 0.09f
        val artHeight = maxHeight * 0.51f

        // Kicker, title and caption of each shot.
        val shots =
            listOf(
                Triple(
                    "REACHING EVERY WORKER",
                    "Connecting India",
                    "Education. Opportunity. Progress."
                ),
                Triple(
                    "LEARNING TOGETHER",
                    "Training camps",
                    "Knowledge that empowers."
                ),
                Triple(
                    "SUPPORTING PARTICIPATION",
                    "Participant payouts",
                    "Support at every step."
                ),
                Triple(
                    "SEEING THE PROGRESS",
                    "Reports & insights",
                    "Every effort accounted for."
                )
            )

        // Shots start every 0.70 s but last 0.95 s, so each one crossfades with the next. The last
        // shot ends at 3.15: its fade-out runs from 2.95 to 3.15, which is exactly when the end
        // card starts fading in.
        shots.forEachIndexed { index, (kicker, title, caption) ->
            val start = index * 0.70f
            val end =
                if (index == shots.lastIndex) 3.15f else start + 0.95f

            // A shot is composed only while its envelope is above zero, so at most two overlapping
            // shots exist at once.
            val alpha = shot(t, start, end)

            if (alpha > 0f) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { this.alpha = alpha }
                            .padding(horizontal = 18.dp)
                            .padding(top = artTop),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment =
                        Alignment.CenterHorizontally
                ) {
                    Text(
                        kicker,
                        color = Color(0xFF58758D),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.7.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(12.dp))

                    // Spans the shot's whole start–end window and is used for a slow push-out
                    // across it.
                    val kenBurns =
                        phase(
                            t,
                            start,
                            end - start
                        )

                    val imageModifier =
                        Modifier
                            .fillMaxWidth()
                            .height(artHeight)
                            .graphicsLayer {
                                // Zoom eases from 1.06 down to 1.0 while the image drifts from 8
                                // px left back to centre.
                                val zoom =
                                    1.06f -
                                            (0.06f * kenBurns)

                                scaleX = zoom
                                scaleY = zoom
                                translationX =
                                    -8f * (1 - kenBurns)
                            }

                    // The first shot draws a dot map instead of a drawable resource. The remaining
                    // three indices map onto the artwork list.
                    if (index == 0) {
                        // Dot grid clipped to the outline of India, in a 300 x 310 viewport.
                        Canvas(
                            modifier = imageModifier
                        ) {
                            val nativeCanvas =
                                drawContext.canvas
                                    .nativeCanvas

                            // Uniform fit of the 300 × 310 viewport into the canvas. On a 1080 ×
                            // 1000 px canvas, the scale is min(3.6, 3.226) = 3.226, giving a grid
                            // about 968 px wide, centred with a 56 px left margin and no top
                            // margin.
                            val gridScale =
                                min(
                                    size.width / 300f,
                                    size.height / 310f
                                )

                            val gridWidth =
                                300 * gridScale

                            val gridHeight =
                                310 * gridScale

                            val gridLeft =
                                (size.width -
                                        gridWidth) / 2f

                            val gridTop =
                                (size.height -
                                        gridHeight) / 2f

                            // The save must be paired with the restore at the end, so the
                            // translation, scale and clip do not leak into later drawing.
                            nativeCanvas.save()

                            nativeCanvas.translate(
                                gridLeft,
                                gridTop
                            )

                            nativeCanvas.scale(
                                gridScale,
                                gridScale
                            )

                            // The clip is applied after the transform, so the path coordinates are
                            // in viewport units, the same as the dots.
                            india?.let { nativeCanvas.clipPath(it) }

                            val dotPaint =
                                Paint(
                                    Paint.ANTI_ALIAS_FLAG
                                ).apply {
                                    color =
                                        android.graphics.Color
                                            .rgb(
                                                118,
                                                162,
                                                178
                                            )
                                }

                            // A 4-unit grid across the whole viewport gives 76 columns × 78 rows
                            // of dots. Only those inside the clipped outline show.
                            for (x in
                            0..300 step 4) {
                                for (y in
                                0..310 step 4) {
                                    nativeCanvas.drawCircle(
                                        x.toFloat(),
                                        y.toFloat(),
                                        1.1f,
                                        dotPaint
                                    )
                                }
                            }

                            nativeCanvas.restore()
                        }
                    } else {
                        // Indexed with index − 1 because index 0 took the dot-map branch. Shots
                        // 1–3 get the three drawables in order.
                        val artwork =
                            listOf(
                                R.drawable.launch_training,
                                R.drawable.launch_payouts,
                                R.drawable.launch_reports
                            )[index - 1]

                        Image(
                            painter =
                                painterResource(artwork),
                            contentDescription =
                                title,
                            modifier = imageModifier,
                            contentScale =
                                ContentScale.Fit
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    Text(
                        title,
                        color = navy,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 31.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(8.dp))

                    Text(
                        caption,
                        color = Color(0xFF60758B),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // The wave band sits at the bottom throughout the shots and fades out from 2.95 s to 3.20
        // s as the end card takes over.
        Canvas(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .align(Alignment.BottomCenter)
                    .graphicsLayer {
                        alpha =
                            1 -
                                    phase(
                                        t,
                                        2.95f,
                                        0.25f
                                    )
                    }
        ) {
            // Drawn first and lifted 8 px, so a strip of orange shows above the navy band painted
            // over it.
            drawPath(
                wave(-8f),
                orange
            )

            drawPath(
                wave(0f),
                navy
            )
        }

        // The end card is composed only from 2.95 s on. It covers the shots with an opaque
        // background that fades in over 0.30 s.
        if (t >= 2.95f) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            alpha =
                                phase(
                                    t,
                                    2.95f,
                                    0.30f
                                )
                        }
                        .background(Color(0xFFFCFCFA)),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                top = this@BoxWithConstraints.maxHeight * 0.20f
                            ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment =
                        Alignment.CenterHorizontally
                ) {
                    // The logo scales from 2.4× down to 1× over 0.80 s, ending at 3.75 s.
                    val logoAppear =
                        phase(
                            t,
                            2.95f,
                            0.80f
                        )

                    val logoZoom =
                        1f + ((1 - logoAppear) * 1.4f)

                    Image(
                        painter =
                            painterResource(
                                R.drawable.obvivio_logo
                            ),
                        contentDescription =
                            "ACMEORG logo",
                        modifier =
                            Modifier
                                .size(170.dp)
                                .graphicsLayer {
                                    scaleX = logoZoom
                                    scaleY = logoZoom
                                }
                    )

                    Spacer(Modifier.height(18.dp))

                    // Each letter starts 0.035 s after the previous one and rises 18 px while
                    // fading in. With seven letters, the last starts at 3.76 s and settles at 4.11
                    // s.
                    Row(
                        horizontalArrangement =
                            Arrangement.spacedBy(3.dp),
                        verticalAlignment =
                            Alignment.Top
                    ) {
                        "ACMEORG".forEachIndexed { index, letter ->
                            val letterAlpha =
                                phase(
                                    t,
                                    3.55f +
                                            (index * 0.035f),
                                    0.35f
                                )

                            Text(
                                letter.toString(),
                                modifier =
                                    Modifier.graphicsLayer {
                                        alpha = letterAlpha
                                        translationY =
                                            18 *
                                                    (1 -
                                                            letterAlpha)
                                    },
                                color = navy,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // A short accent bar that grows horizontally from its centre between 3.80 s
                    // and 4.10 s.
                    Box(
                        modifier =
                            Modifier
                                .width(40.dp)
                                .height(3.dp)
                                .graphicsLayer {
                                    scaleX =
                                        phase(
                                            t,
                                            3.80f,
                                            0.30f
                                        )
                                }
                                .background(orange)
                    )

                    Spacer(Modifier.height(14.dp))

                    // The subtitle lines and the tagline below fade in at 3.90 s and 4.00 s, after
                    // the lettering has mostly settled.
                    Text(
                        "Acme Example Organisation\nLearning & Growth Division",
                        modifier =
                            Modifier.graphicsLayer {
                                alpha =
                                    phase(
                                        t,
                                        3.90f,
                                        0.35f
                                    )
                            },
                        color = Color(0xFF586D7E),
                        fontSize = 11.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(18.dp))

                    Text(
                        "शिक्षा से सशक्तिकरण",
                        modifier =
                            Modifier.graphicsLayer {
                                alpha =
                                    phase(
                                        t,
                                        4.00f,
                                        0.35f
                                    )
                            },
                        color = navy,
                        fontSize = 16.sp
                    )
                }

                // The bottom credits come last, fully visible at 4.45 s. That leaves 0.35 s before
                // the film length is reached and done is called.
                Column(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 28.dp)
                            .graphicsLayer {
                                alpha =
                                    phase(
                                        t,
                                        4.10f,
                                        0.35f
                                    )
                            },
                    verticalArrangement =
                        Arrangement.Top,
                    horizontalAlignment =
                        Alignment.CenterHorizontally
                ) {
                    Text(
                        "EXAMPLE TRAINER APP",
                        color = teal,
                        fontSize = 10.sp,
                        letterSpacing = 2.sp
                    )

                    Text(
                        "Example Region Programme",
                        color = teal,
                        fontSize = 11.sp
                    )

                    Spacer(Modifier.height(12.dp))

                    Text(
                        "Technology by Example Studio",
                        color =
                            Color(0xFF73838E),
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
