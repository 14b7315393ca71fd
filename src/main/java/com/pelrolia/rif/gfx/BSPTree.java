package com.pelrolia.rif.gfx;

import java.util.ArrayList;
import java.util.List;

public class BSPTree {
	/**
	 * Together with the normal, this point fixes the plane that pointInPlane measures against.
	 */
	float px, py, pz;		//A point on the plane of the polygon representing this node
	float nx, ny, nz;		//The normal to the plane for the polygon representing this node

	List<Integer> polygonIndices;	//The indices of the triangles lying in this node's plane

	BSPTree frontNode;
	BSPTree backNode;

	float[] mAllVertsList;
	
	
	public static BSPTree buildTree(float[] verts) {
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		
		for (int i = 0; i < verts.length / 3; i++) {
			offsets.add(i);
		}
		
		return new BSPTree(verts, offsets);
	}
	

	private BSPTree(float[] allVerts, List<Integer> polygonIndices) {
		int middle = polygonIndices.size() / 2;

		//setup this node using the polygon corresponding to index, middle, by working out the polygon's plane
		px = allVerts[middle+3];	//a vertex of the polygon in the middle of the list
		py = allVerts[middle+4];
		pz = allVerts[middle+5];

		float ux = allVerts[middle] - px;
		float uy = allVerts[middle+1] - py;
		float uz = allVerts[middle+2] - pz;

		float vx = allVerts[middle+6] - px;
		float vy = allVerts[middle+7] - py;
		float vz = allVerts[middle+8] - pz;

		// Cross product of the two edge vectors u and v from the shared vertex; its direction
		// decides which side counts as front.
		nx = (uy*vz) - (uz*vy);
		ny = (uz*vx) - (ux*vz);
		nz = (ux*vy) - (uy*vx);
		//polygon represented by this node is now setup

		//add this polygon's index to the polygonIndices in this tree (as it lies in the polygon's plane)
		this.polygonIndices = new ArrayList<Integer>();
		this.polygonIndices.add(middle);

		mAllVertsList = allVerts;

		//iterate through the polygonIndices up to this node's one and split into front and back lists for the front and back trees
		ArrayList<Integer> front = new ArrayList<Integer>();
		ArrayList<Integer> back = new ArrayList<Integer>();

		for (int i = 0; i < polygonIndices.size() && i != middle; i++) {
			//Which side is each vertex on
			int side1 = pointInPlane(mAllVertsList[polygonIndices.get(i)], mAllVertsList[polygonIndices.get(i + 1)], mAllVertsList[polygonIndices.get(i + 2)]);
			int side2 = pointInPlane(mAllVertsList[polygonIndices.get(i + 3)], mAllVertsList[polygonIndices.get(i + 4)], mAllVertsList[polygonIndices.get(i + 5)]);
			int side3 = pointInPlane(mAllVertsList[polygonIndices.get(i + 6)], mAllVertsList[polygonIndices.get(i + 7)], mAllVertsList[polygonIndices.get(i + 8)]);
			
			if (side1 == 0 && side2 == 0 && side3 == 0) {
				this.polygonIndices.add(i);
			}
			else if (side1 >= 0 && side2 >= 0 && side3 >= 0) {
				front.add(i);
			}
			else if (side1 <= 0 && side2 <= 0 && side3 <= 0) {
				back.add(i);
			}
			else {
				//spans the plane; kept in this node rather than being split into 2 or 3 polygons
				this.polygonIndices.add(i);
			}
		}

		if (front.size() > 0) {
			frontNode = new BSPTree(mAllVertsList, front);
		}

		if (back.size() > 0) {
			backNode = new BSPTree(mAllVertsList, back);
		}
	}

	//Check which side of the plane represented by this node a point exists on
	//Returns 1 for above the plane, -1 for below it, and 0 for on it
	public int pointInPlane(float x, float y, float z) {
		//Ax + By + Cz + D = 0
		float val = (x - px) * nx + (y - py) * ny + (z - pz) * nz;

		// Tolerance: a point 0.0005 units off the plane still counts as on it.
		if (Math.abs(val) < 0.001f) {
			return 0;
		}
		else if (val > 0f) {
			return 1;
		}
		else {
			return -1;
		}
	}

	//Recursively traverse the tree to work out what order to draw the polygons in
	public void getRenderOrder(List<Integer> output, float camX, float camY, float camZ) {
		//work out which side of this polygon the camera is on
		int side = pointInPlane(camX, camY, camZ);
		
		//render polygons that are on the camera's side first
		//then any on the same plane
		//and finally any on the opposite side

		if (side > 0) {
			if (frontNode != null) {
				frontNode.getRenderOrder(output, camX, camY, camZ);
			}

			output.addAll(polygonIndices);

			if (backNode != null) {
				backNode.getRenderOrder(output, camX, camY, camZ);
			}
		}
		else {
			if (backNode != null) {
				backNode.getRenderOrder(output, camX, camY, camZ);
			}

			output.addAll(polygonIndices);

			if (frontNode != null) {
				frontNode.getRenderOrder(output, camX, camY, camZ);
			}
		}
	}
}
