package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's entity: position, rotations, motion and the gravity flag, with no physics. */
public class Entity {
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private volatile boolean noGravity;
    private final UUID uuid;

    public Entity() {
        this(UUID.randomUUID());
    }

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    /** Each tick starts from where the last one ended, so rendering can interpolate between them. */
    public void tick() {
        xOld = xo = x;
        yOld = yo = y;
        zOld = zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Only living entities turn their heads apart from their bodies. */
    public void setYHeadRot(float yHeadRot) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public UUID getUUID() {
        return uuid;
    }
}
