package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import dev.dorravo.launcher.skins.MirrorSide
import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.skins.SkinTexelLookup
import dev.dorravo.launcher.ui.state.DecodedSkin
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders a skin as a 3D preview drawn with a Compose [Canvas]: the model's quads are projected
 * with a perspective camera and painted back-to-front, shaded by facing direction. Texels of the
 * outer layer are skipped when their alpha is 0, so that layer is rendered as voxels. The model is
 * turned with a drag; when animated it walks and, some time after the last drag, slowly spins.
 */

private enum class Part { Head, Body, RightArm, LeftArm, RightLeg, LeftLeg }

private class Vec(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec) = Vec(x + o.x, y + o.y, z + o.z)

    operator fun times(s: Float) = Vec(x * s, y * s, z * s)

    fun unit(): Vec {
        val l = sqrt(x * x + y * y + z * z)
        // Near-zero vectors are returned unchanged rather than divided into NaN.
        return if (l < 1e-9f) this else Vec(x / l, y / l, z / l)
    }
}

/** One [cols] x [rows] grid of texels mapped onto a box face. */
private class FaceGeo(
    val p0: Vec,
    val u: Vec,
    val v: Vec,
    val n: Vec,
    val texX: Int,
    val texY: Int,
    val cols: Int,
    val rows: Int,
)

/** A render-ready quad: four points in model space, the unit normal, and its flat colour. */
private class Quad(
    val part: Part,
    val points: Array<Vec>,
    val normal: Vec,
    val argb: Int,
)

/** An axis-aligned box in model space. */
private class Box(val x: Float, val y: Float, val z: Float, val w: Int, val h: Int, val d: Int)

@Composable
fun SkinViewer3D(
    skin: DecodedSkin?,
    slim: Boolean,
    outer: Boolean,
    animate: Boolean,
    modifier: Modifier = Modifier,
) {
    /**
     * The model is rebuilt only when skin, slim or outer change; dragging and animation reuse it.
     */
    val geometry = remember(skin, slim, outer) {
        if (skin == null) emptyList() else buildModel(skin, slim, outer)
    }

    val yaw = remember { mutableFloatStateOf(-0.5f) }
    val pitch = remember { mutableFloatStateOf(0.12f) }
    val time = remember { mutableFloatStateOf(0f) }
    // When the user last dragged, so the idle spin can wait until they have stopped.
    val lastDragNanos = remember { mutableLongStateOf(0L) }

    // Frame clock: while [animate] is on, advance the walk time at most every 33 ms; once no drag
    // has happened for three seconds, also spin the model.
    LaunchedEffect(animate) {
        // Resetting time means a restarted animation begins at the neutral pose, where sin(0) = 0.
        if (!animate) {
            time.floatValue = 0f
            return@LaunchedEffect
        }
        // The first frame sets the baseline, so the first delta does not include time from before
        // the effect started.
        var previous = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            val elapsed = now - previous
            // Frames under 33 ms are skipped without moving previous, so their time is added on
            // the next update and none is lost. This gives about 30 updates per second.
            if (elapsed >= 33_000_000L) {
                val deltaSeconds = elapsed / 1_000_000_000f
                previous = now
                time.floatValue += deltaSeconds
                // The idle spin turns at 0.35 rad per second of applied time.
                if (now - lastDragNanos.longValue > 3_000_000_000L) yaw.floatValue += deltaSeconds * 0.35f
            }
        }
    }

    val pixelPaint = remember {
        Paint().apply {
            isAntiAlias = false
            mode = PaintMode.FILL
        }
    }
    // Reused for every quad.
    val polygonPath = remember { Path() }

    Canvas(
        modifier =
            modifier.pointerInput(Unit) {
                detectDragGestures { change, drag ->
                    change.consume()
                    lastDragNanos.longValue = System.nanoTime()
                    yaw.floatValue += drag.x * 0.012f
                    // Pitch is clamped to ±1.2 rad, so the model cannot be turned over the top.
                    pitch.floatValue = (pitch.floatValue + drag.y * 0.008f).coerceIn(-1.2f, 1.2f)
                }
            },
    ) {
        if (geometry.isEmpty()) return@Canvas
        val t = time.floatValue

        // Walk cycle on the limbs (legs and arms swing opposite each other); a gentle head bob.
        val limbSwing = if (animate) sin(t * 3.2f) * 0.45f else 0f
        val headBob = if (animate) sin(t * 0.9f) * 0.08f else 0f
        // This is the arm box centre on x: 4 + 3 / 2 = 5.5 for slim arms and 4 + 4 / 2 = 6 for
        // wide arms.
        val shoulderX = if (slim) 5.5f else 6.0f
        // Body has no pivot and no angle, so it is never swung.
        val pivots = mapOf(
            Part.RightArm to Vec(-shoulderX, 22f, 0f),
            Part.LeftArm to Vec(shoulderX, 22f, 0f),
            Part.RightLeg to Vec(-2f, 12f, 0f),
            Part.LeftLeg to Vec(2f, 12f, 0f),
            Part.Head to Vec(0f, 24f, 0f),
        )
        val angles = mapOf(
            Part.RightArm to limbSwing,
            Part.LeftArm to -limbSwing,
            Part.RightLeg to -limbSwing,
            Part.LeftLeg to limbSwing,
            Part.Head to headBob,
        )

        val cosYaw = cos(yaw.floatValue)
        val sinYaw = sin(yaw.floatValue)
        val cosPitch = cos(pitch.floatValue)
        val sinPitch = sin(pitch.floatValue)

        // Fit the 22-units-wide, 36-units-tall model into the canvas; scale is in pixels per unit.
        val scale = min(size.width / 22f, size.height / 36f) * 64f / 70f
        val centreX = size.width / 2f
        val centreY = size.height / 2f
        val light = Vec(-0.35f, 0.55f, 0.75f).unit()
        fun view(p: Vec): Vec {
            val a = p.x
            // Shifting by 16 makes the model turn about (0, 16, 0). Yaw is applied about y first,
            // then pitch about x.
            val b = p.y - 16f
            val c = p.z
            val x1 = a * cosYaw + c * sinYaw
            val z1 = -a * sinYaw + c * cosYaw
            return Vec(x1, b * cosPitch - z1 * sinPitch, b * sinPitch + z1 * cosPitch)
        }

        // A projected, shaded quad ready to paint.
        class Drawn(val xs: FloatArray, val ys: FloatArray, val depth: Float, val argb: Int)

        val drawn = ArrayList<Drawn>(geometry.size / 2)
        for (quad in geometry) {
            val pivot = pivots[quad.part]
            val angle = angles[quad.part] ?: 0f

            /**
             * Adding (0, 16, 0) cancels the -16 shift inside view(), so the normal is only
             * rotated, not moved. It stays a unit direction for the culling and lighting dot
             * products.
             */
            val worldNormal = view(Vec(0f, 16f, 0f) + swingNormal(quad.normal, angle))
            val cameraPoints = Array(4) { i ->
                val p = if (pivot == null) quad.points[i] else swing(quad.points[i], pivot, angle)
                view(p)
            }

            // Cull the faces that point away from the camera.
            val fromCamera = Vec(-cameraPoints[0].x, -cameraPoints[0].y, CAMERA_DISTANCE - cameraPoints[0].z)
            /**
             * In view space the camera sits at (0, 0, CAMERA_DISTANCE). A face is drawn only if
             * its normal has a positive dot product with the vector from its first corner to the
             * camera.
             */
            if (worldNormal.x * fromCamera.x + worldNormal.y * fromCamera.y +
                worldNormal.z * fromCamera.z <= 0f
            ) continue

            val xs = FloatArray(4)
            val ys = FloatArray(4)
            var depth = 0f
            for (i in 0 until 4) {
                // Perspective factor D / (D - z). A point at z = 10 is scaled by 70 / 60 ≈ 1.17,
                // and one at z = -10 by 70 / 80 = 0.875.
                val projection = CAMERA_DISTANCE / (CAMERA_DISTANCE - cameraPoints[i].z)
                xs[i] = centreX + cameraPoints[i].x * scale * projection
                // Screen y grows downward, so model y is negated.
                ys[i] = centreY - cameraPoints[i].y * scale * projection
                depth += cameraPoints[i].z
            }

            // Swell each corner outward a touch so neighbouring quads meet without gaps.
            val cx = xs.average().toFloat()
            val cy = ys.average().toFloat()
            for (i in 0 until 4) {
                val dx = xs[i] - cx
                val dy = ys[i] - cy
                // The 0.001 floor avoids dividing by zero when a projected quad collapses to a
                // point. Each corner moves 0.4 px away from the centre.
                val reach = max(sqrt(dx * dx + dy * dy), 0.001f)
                xs[i] += dx / reach * 0.4f
                ys[i] += dy / reach * 0.4f
            }

            /**
             * Shade runs from 0.55 to 1.0, so faces turned from the light keep 55 % brightness.
             * Since shade ≤ 1, each channel stays within 0..255; for example 200 * 0.55 gives 110.
             */
            val shade = 0.55f + 0.45f * max(
                0f,
                worldNormal.x * light.x + worldNormal.y * light.y + worldNormal.z * light.z,
            )
            val a = (quad.argb ushr 24) and 0xFF
            val r = (((quad.argb shr 16) and 0xFF) * shade).toInt()
            val g = (((quad.argb shr 8) and 0xFF) * shade).toInt()
            val b = ((quad.argb and 0xFF) * shade).toInt()
            drawn.add(Drawn(xs, ys, depth, (a shl 24) or (r shl 16) or (g shl 8) or b))
        }
        // Depth is the sum of the four camera-space z values, and larger z is nearer the camera.
        // Sorting ascending paints the farthest quads first, so nearer ones cover them.
        drawn.sortBy { it.depth }

        val nativeCanvas = drawContext.canvas.nativeCanvas
        for (d in drawn) {
            polygonPath.reset()
            polygonPath.moveTo(d.xs[0], d.ys[0])
            for (i in 1 until 4) polygonPath.lineTo(d.xs[i], d.ys[i])
            polygonPath.closePath()
            pixelPaint.color = d.argb
            nativeCanvas.drawPath(polygonPath, pixelPaint)
        }
    }
}

// --- Model construction ---------------------------------------------------------------------

private const val CAMERA_DISTANCE = 70f

/** The outer layer is dilated off the base box by this much. */
private const val HEAD_OUTER_DILATION = 0.6f
private const val GROWN_OUTER_DILATION = 0.4f

private fun buildModel(skin: DecodedSkin, slim: Boolean, outer: Boolean): List<Quad> {
    val armWidth = if (slim) 3 else 4
    val legacy = skin.legacy
    // The right arm ends at x = -4, touching the body's right side.
    val armRight = Box(-4f - armWidth, 12f, -2f, armWidth, 12, 4)
    val armLeft = Box(4f, 12f, -2f, armWidth, 12, 4)

    val quads = ArrayList<Quad>(6000)
    val parts = listOf(
        Part.Head to MirrorSide.HEAD to Box(-4f, 24f, -4f, 8, 8, 8),
        Part.Body to MirrorSide.BODY to Box(-4f, 12f, -2f, 8, 12, 4),
        Part.RightArm to MirrorSide.RIGHT_ARM to armRight,
        Part.LeftArm to MirrorSide.LEFT_ARM to armLeft,
        Part.RightLeg to MirrorSide.RIGHT_LEG to Box(-4f, 0f, -2f, 4, 12, 4),
        Part.LeftLeg to MirrorSide.LEFT_LEG to Box(0f, 0f, -2f, 4, 12, 4),
    )

    // The base of all six parts goes in first. A legacy skin has no left limbs: both sides sample
    // the right-limb mirror.
    for ((identity, box) in parts) {
        val (part, side) = identity
        val (texU, texV) = base(legacy, side)
        addBase(quads, part, box, texU, texV, skin)
    }

    if (outer) {
        // A legacy skin has an outer layer only on the head.
        for ((identity, box) in parts) {
            val (part, side) = identity
            // Legacy skins carry an outer layer only on the head.
            if (legacy && side != MirrorSide.HEAD) continue
            val (texU, texV) = outerOf(side)
            val dilation = if (side == MirrorSide.HEAD) HEAD_OUTER_DILATION else GROWN_OUTER_DILATION
            addVoxels(quads, part, box, texU, texV, dilation, skin)
        }
    }
    return quads
}

/**
 * The six face grids of [box] with their texture origins in the skin. [d] grows the box by that
 * much on every side and stretches the grid vectors to cover it.
 */
private fun faces(box: Box, texU: Int, texV: Int, d: Float): List<FaceGeo> {
    val x0 = box.x - d
    val y0 = box.y - d
    val z0 = box.z - d
    val x1 = box.x + box.w + d
    val y1 = box.y + box.h + d
    val z1 = box.z + box.d + d
    // Stretches each texel step so the same cols x rows grid covers the grown face. A head face
    // with w = 8 and d = 0.6 gives (8 + 1.2) / 8 = 1.15 units per texel.
    val su = (box.w + 2f * d) / box.w
    val sv = (box.h + 2f * d) / box.h
    val sw = (box.d + 2f * d) / box.d
    val w = box.w
    val h = box.h
    val depth = box.d

    // Texture layout per box: top and bottom sit in the first depth rows, and right, front, left
    // and back follow left to right below them.
    return listOf(
        // Front (+z)
        FaceGeo(Vec(x0, y1, z1), Vec(su, 0f, 0f), Vec(0f, -sv, 0f), Vec(0f, 0f, 1f), texU + depth, texV + depth, w, h),
        // Back (-z)
        FaceGeo(Vec(x1, y1, z0), Vec(-su, 0f, 0f), Vec(0f, -sv, 0f), Vec(0f, 0f, -1f), texU + 2 * depth + w, texV + depth, w, h),
        // Right (-x)
        FaceGeo(Vec(x0, y1, z0), Vec(0f, 0f, sw), Vec(0f, -sv, 0f), Vec(-1f, 0f, 0f), texU, texV + depth, depth, h),
        // Left (+x)
        FaceGeo(Vec(x1, y1, z1), Vec(0f, 0f, -sw), Vec(0f, -sv, 0f), Vec(1f, 0f, 0f), texU + depth + w, texV + depth, depth, h),
        // Top (+y)
        FaceGeo(Vec(x0, y1, z0), Vec(su, 0f, 0f), Vec(0f, 0f, sw), Vec(0f, 1f, 0f), texU + depth, texV, w, depth),
        // Bottom (-y)
        FaceGeo(Vec(x0, y0, z1), Vec(su, 0f, 0f), Vec(0f, 0f, -sw), Vec(0f, -1f, 0f), texU + depth + w, texV, w, depth),
    )
}

/** Every texel of [box], as full-size opaque quads, with the base skin's own colour. */
private fun addBase(quads: MutableList<Quad>, part: Part, box: Box, texU: Int, texV: Int, skin: DecodedSkin) {
    for (face in faces(box, texU, texV, 0f)) {
        for (j in 0 until face.rows) {
            for (i in 0 until face.cols) {
                val p0 = face.p0 + face.u * i.toFloat() + face.v * j.toFloat()
                // Base texels are forced opaque whatever alpha the skin stores.
                val argb = skin.argb(face.texX + i, face.texY + j) or 0xFF000000.toInt()
                quads.add(
                    Quad(part, arrayOf(p0, p0 + face.u, p0 + face.u + face.v, p0 + face.v), face.n, argb),
                )
            }
        }
    }
}

/**
 * Every opaque texel of [box] as a voxel on the box dilated by [d]: the face quad plus a side wall
 * along each edge whose neighbouring texel in the same face grid is transparent or off the grid.
 */
private fun addVoxels(
    quads: MutableList<Quad>,
    part: Part,
    box: Box,
    texU: Int,
    texV: Int,
    d: Float,
    skin: DecodedSkin,
) {
    // Side walls reach from the dilated face back toward the box by [d].
    for (face in faces(box, texU, texV, d)) {
        // A vector against the face normal with length d. It points from the dilated surface back
        // toward the base box, so walls span the gap between the two.
        val outward = face.n * -d
        // The grid vectors are scaled by su, sv or sw. Side-wall normals need them as unit length.
        val uu = face.u.unit()
        val vv = face.v.unit()
        for (j in 0 until face.rows) {
            for (i in 0 until face.cols) {
                if (!opaque(face, skin, i, j)) continue
                val argb = skin.argb(face.texX + i, face.texY + j)
                val p0 = face.p0 + face.u * i.toFloat() + face.v * j.toFloat()
                val p1 = p0 + face.u
                val p2 = p0 + face.u + face.v
                val p3 = p0 + face.v
                quads.add(Quad(part, arrayOf(p0, p1, p2, p3), face.n, argb))
                // Each wall's normal points toward the transparent or off-grid neighbour it faces.
                if (!opaque(face, skin, i, j - 1)) side(quads, part, outward, argb, p0, p1, vv * -1f)
                if (!opaque(face, skin, i, j + 1)) side(quads, part, outward, argb, p3, p2, vv)
                if (!opaque(face, skin, i - 1, j)) side(quads, part, outward, argb, p0, p3, uu * -1f)
                if (!opaque(face, skin, i + 1, j)) side(quads, part, outward, argb, p1, p2, uu)
            }
        }
    }
}

/** Grid cells off the grid are transparent, so a voxel at an edge exposes its outside. */
private fun opaque(face: FaceGeo, skin: DecodedSkin, i: Int, j: Int): Boolean {
    // Neighbours off the grid count as transparent, even where the adjacent face has a texel.
    // Voxels on a box edge therefore always get that wall.
    if (i < 0 || j < 0 || i >= face.cols || j >= face.rows) return false
    return (skin.argb(face.texX + i, face.texY + j) ushr 24) != 0
}

/** One side wall of a voxel along its [a]-[b] edge, extruded by [outward]. */
private fun side(
    quads: MutableList<Quad>,
    part: Part,
    outward: Vec,
    argb: Int,
    a: Vec,
    b: Vec,
    normal: Vec,
): Boolean =
    quads.add(Quad(part, arrayOf(a, b, b + outward, a + outward), normal, argb))

/** The base face of [side]; a legacy skin mirrors its two missing limbs across the body. */
private fun base(legacy: Boolean, side: MirrorSide): Pair<Int, Int> {
    val actual = if (legacy && (side == MirrorSide.LEFT_ARM || side == MirrorSide.LEFT_LEG)) {
        // The !! throws if mirror() returns null for LEFT_ARM or LEFT_LEG.
        side.mirror()!!
    } else {
        side
    }
    return SkinTexelLookup.lookup(actual, SkinLayer.BASE)
}

private fun outerOf(side: MirrorSide): Pair<Int, Int> = SkinTexelLookup.lookup(side, SkinLayer.OUTER)

/** Rotates [p] about the x axis through [pivot] by [angle]. */
private fun swing(p: Vec, pivot: Vec, angle: Float): Vec {
    // A zero angle returns the same point.
    if (angle == 0f) return p
    val c = cos(angle)
    val s = sin(angle)
    val dy = p.y - pivot.y
    val dz = p.z - pivot.z
    return Vec(p.x, pivot.y + dy * c - dz * s, pivot.z + dy * s + dz * c)
}

/** Rotates the normal [n] about the x axis by [angle]. */
private fun swingNormal(n: Vec, angle: Float): Vec {
    if (angle == 0f) return n
    val c = cos(angle)
    val s = sin(angle)
    return Vec(n.x, n.y * c - n.z * s, n.y * s + n.z * c)
}
