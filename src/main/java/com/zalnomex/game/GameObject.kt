/*
 * Holds a 3D model instance and a Bullet rigid body together as read-only properties.
 */
package com.zalnomex.game

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

class GameObject (
    val modelInstance : ModelInstance,
    val body : btRigidBody
    ) {}
