/*
 * Body kinds the contact code tells apart, read from each body's ObjectData.
 */
package ua.com.lorletia.billiard9.model;

import com.badlogic.gdx.physics.box2d.Body;

public enum ObjectType {
	BALL, BEAT_BALL, WALL, HOLE;

	public static ObjectType getType(Body body) {
		ObjectData data = (ObjectData) body.getUserData();
		return data.type;
	}
}
