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
		
		for (int i = 0; i < verts.length / 9; i++) {
			offsets.add(i);
		}
		
		return new BSPTree(verts, offsets);
	}
	

	private BSPTree(float[] allVerts, List<Integer> polygonIndices) {
		int middle = polygonIndices.size() / 2;
		// Each triangle takes nine floats, so triangle n's vertices start at n * 9.
		int vert = polygonIndices.get(middle) * 9;

		//setup this node using the polygon corresponding to index, middle, by working out the polygon's plane
		px = allVerts[vert+3];	//a vertex of the polygon in the middle of the list
		py = allVerts[vert+4];
		pz = allVerts[vert+5];

		float ux = allVerts[vert] - px;
		float uy = allVerts[vert+1] - py;
		float uz = allVerts[vert+2] - pz;

		float vx = allVerts[vert+6] - px;
		float vy = allVerts[vert+7] - py;
		float vz = allVerts[vert+8] - pz;

		// Cross product of the two edge vectors u and v from the shared vertex; its direction
		// decides which side counts as front.
		nx = (uy*vz) - (uz*vy);
		ny = (uz*vx) - (ux*vz);
		nz = (ux*vy) - (uy*vx);
		//polygon represented by this node is now setup

		//add this polygon's index to the polygonIndices in this tree (as it lies in the polygon's plane)
		this.polygonIndices = new ArrayList<Integer>();
		this.polygonIndices.add(polygonIndices.get(middle));

		mAllVertsList = allVerts;

		//iterate through the other polygonIndices and split them into front and back lists for the front and back trees
		ArrayList<Integer> front = new ArrayList<Integer>();
		ArrayList<Integer> back = new ArrayList<Integer>();

		for (int i = 0; i < polygonIndices.size(); i++) {
			if (i == middle) continue;
			vert = polygonIndices.get(i) * 9;
			//Which side is each vertex on
			int side1 = pointInPlane(mAllVertsList[vert], mAllVertsList[vert + 1], mAllVertsList[vert + 2]);
			int side2 = pointInPlane(mAllVertsList[vert + 3], mAllVertsList[vert + 4], mAllVertsList[vert + 5]);
			int side3 = pointInPlane(mAllVertsList[vert + 6], mAllVertsList[vert + 7], mAllVertsList[vert + 8]);
			
			if (side1 == 0 && side2 == 0 && side3 == 0) {
				this.polygonIndices.add(polygonIndices.get(i));
			}
			else if (side1 >= 0 && side2 >= 0 && side3 >= 0) {
				front.add(polygonIndices.get(i));
			}
			else if (side1 <= 0 && side2 <= 0 && side3 <= 0) {
				back.add(polygonIndices.get(i));
			}
			else {
				//spans the plane; kept in this node rather than being split into 2 or 3 polygons
				this.polygonIndices.add(polygonIndices.get(i));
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
