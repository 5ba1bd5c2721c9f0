package unnamed;

public class Vec3 {
    public float x, y, z;

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Point on the cubic Bezier curve p1, c1, c2, p2, built from repeated linear interpolation
    public static Vec3 cubicInterpolate(Vec3 p1, Vec3 c1, Vec3 p2, Vec3 c2, float t) {
        Vec3 a = lerp(p1, c1, t);
        Vec3 b = lerp(c1, c2, t);
        Vec3 c3 = lerp(c2, p2, t);
        return lerp(lerp(a, b, t), lerp(b, c3, t), t);
    }

    public static Vec3 lerp(Vec3 from, Vec3 to, float t) {
        return new Vec3(
                from.x + ((to.x - from.x) * t),
                from.y + ((to.y - from.y) * t),
                from.z + ((to.z - from.z) * t));
    }

}
