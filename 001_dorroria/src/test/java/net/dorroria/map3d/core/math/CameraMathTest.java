/*
 * Checks the vector, quaternion and matrix operations that the camera and transform code rely on,
 * each against a case whose answer is known exactly. The cases are quarter turns about Z, a
 * look-at view with a perspective projection, a matrix built from translation, rotation and scale
 * and then taken apart again, and pooled vectors reused after being dirtied. The tests share
 * nothing except the thread-local factory that pools sets.
 */
package net.dorroria.map3d.core.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.util.threads.JavaThreadLocalFactory;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

class CameraMathTest {

    @BeforeAll
    static void pools() {
        // This is a static field, so the assignment made before the first test stays in force for
        // any later test class in the same JVM.
        ThreadLocalFactory.IMPL = new JavaThreadLocalFactory();
    }

    @Test
    void rotationsAsTheCameraTurnsEyeTargetAndUp() {
        // Camera.rotate: quaternion from degrees, then a 3x3 matrix applied to each vector
        Vector3d v = new Vector3d(1, 0, 0).mul(new Matrix3d(new Quaternion(Vector3d.Z, 90)));
        // A quarter turn about +Z takes +X to +Y, which is counter-clockwise seen from above.
        assertTrue(v.epsilonEquals(0, 1, 0, 1e-12), v.toString());
        // Camera.rotateAroundPoint: the same turn through rotateRad
        assertTrue(new Vector3d(1, 0, 0).rotateRad(Vector3d.Z, Math.PI / 2).epsilonEquals(0, 1, 0, 1e-12));
        // Camera.getRight: forward x up, in place
        assertTrue(new Vector3d(0, 1, 0).crs(Vector3d.Z).epsilonEquals(1, 0, 0, 0));
        // X and Y are perpendicular, so the angle is π/2 in radians; the cross product above is
        // exact, (0,1,0) x (0,0,1) = (1,0,0), hence its zero tolerance.
        assertEquals(Math.PI / 2, Vector3d.X.angleBetween(Vector3d.Y), 1e-12);
    }

    @Test
    void viewAndProjectionPutTheTargetInTheMiddle() {
        // The eye is sqrt(4e14 + 1e12 + 9e12), about 2.0248e7, from the target at the origin,
        // which lies between the projection's near plane at 1 and far plane at 1e8.
        Vector3d eye = new Vector3d(2e7, 1e6, -3e6);
        Matrix4d view = new Matrix4d().setToLookAt(eye, new Vector3d(), Vector3d.Z);
        Matrix4d projection = new Matrix4d().setToProjectionRad(1, 1e8, Math.toRadians(60), 1.5);
        Vector4d clip = new Vector4d(0, 0, 0, 1).mul(view).mul(projection);
        assertEquals(0, clip.x / clip.w, 1e-9);
        assertEquals(0, clip.y / clip.w, 1e-9);
        // The test expects the clip w of the target to equal its full distance from the eye, about
        // 2.0248e7 here, to within 1e-6.
        assertEquals(eye.len(), clip.w, 1e-6);
        // the view matrix moves the eye to the origin; its inverse moves it back
        Vector3d back = Matrix4d.multiplyByPoint(new Matrix4d(view).inv(), new Vector3d());
        assertTrue(back.epsilonEquals(eye, 1e-6), back.toString());
    }

    @Test
    void transformsKeepRotationTranslationAndScale() {
        Quaternion q = new Quaternion(new Vector3d(1, 2, 3), 40);
        Matrix4d m = new Matrix4d(new Vector3d(5, 6, 7), q, new Vector3d(2, 2, 2));
        Quaternion r = m.getRotation(new Quaternion(), true);
        // q and -q give the same rotation, so the check compares the absolute value of their 4D
        // dot product with 1 instead of comparing components.
        assertEquals(1, Math.abs(q.x * r.x + q.y * r.y + q.z * r.z + q.w * r.w), 1e-12);
        assertTrue(m.getScale(new Vector3d()).epsilonEquals(2, 2, 2, 1e-12));
        assertTrue(m.getTranslation(new Vector3d()).epsilonEquals(5, 6, 7, 0));
        double[] product = new Matrix4d(m).mul(new Matrix4d(m).inv()).val;
        // A matrix times its inverse must give the identity in each of its 16 entries, to within
        // 1e-12.
        for (int i = 0; i < 16; i++) {
            assertEquals(Matrix4d.IDENTITY.val[i], product[i], 1e-12);
        }
        // heading turns clockwise seen from above (about -Z), as in Cesium
        Matrix4d hpr = new Matrix4d(new Vector3d(), Quaternion.fromHeadingPitchRoll(new Vector3d(Math.PI / 2, 0, 0)),
                new Vector3d(1, 1, 1));
        // With heading π/2 and no pitch or roll, +X must come out at -Y.
        assertTrue(Matrix4d.multiplyByPoint(hpr, new Vector3d(1, 0, 0)).epsilonEquals(0, -1, 0, 1e-12));
    }

    @Test
    void pooledVectorsStartAtZero() {
        // Transforms takes a fresh pooled vector as the zero translation of the rotation
        List<Vector3d> used = new ArrayList<>();
        // Fills the pool with 1000 vectors set to (7, 8, 9) and then disposes them, so a later
        // pooled instance that is not reset would carry those values into the translation checked
        // below.
        for (int i = 0; i < 1000; i++) {
            used.add(Vector3d.getPooledInstance().set(7, 8, 9));
        }
        used.forEach(Vector3d::dispose);
        // Zero heading, pitch and roll at the origin must give a transform whose translation is
        // exactly zero.
        Matrix4d m = Transforms.headingPitchRollToFixedFrame(new Vector3d(), new Vector3d(), new Matrix4d());
        assertTrue(m.getTranslation(new Vector3d()).isZero());
    }
}
