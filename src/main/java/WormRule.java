public class WormRule{
    /**
     * Successor state for every packed state under the full rule. Fields are packed two bits each:
     * nw bits 0-1, cnw 2-3, sw 4-5, csw 6-7, e 8-9, ce 10-11. Each field holds 0 to 2, so only 729
     * entries are meaningful, all below 4096.
     */
    public static int[] rulePermutation = new int[8192];//{012,012,012,012,012,012}
    /**
     * Same packing as rulePermutation, but only the split and merge moves are applied; centre
     * fields are never changed.
     */
    public static int[] splitMergeTable = new int[8192];//{012,012,012,012,012,012}
    /**
     * Filled by buildMirrorTable with the same packing.
     */
    public static int[] mirrorTable = new int[8192];//{012,012,012,012,012,012}

	/**
	 * Scratch marks shared by the table builders, makeIntoPermutation and reportUnallocated. It is
	 * only meaningful right after makeIntoPermutation has run.
	 */
	public static boolean[] slotTaken = new boolean[8192];

    static {
        new JUR();
    }

    // Moves each of the six fields to another slot, or zeroes the table when clear_first is set.
    public static void buildMirrorTable(boolean clear_first){
		int nw=-1;
		int sw=-1;
		int ce=-1;
		int cnw=-1;
		int csw=-1;
		int e=-1;

		for(nw=0;nw<3;nw++){
		for(sw=0;sw<3;sw++){
		for(e=0;e<3;e++){
		for(cnw=0;cnw<3;cnw++){
		for(csw=0;csw<3;csw++){
		for(ce=0;ce<3;ce++){
			// Example: nw=1 and all else 0 gives index 1; the mirror value is 1<<10=1024, so nw
			// lands in the ce slot. Likewise sw goes to cnw, e to csw, cnw to nw, csw to sw and ce
			// to e.
			int index = 	(nw<<0) | (sw<<4) | (e<<8) |
				(cnw<<2) | (csw<<6) | (ce<<10) ;

			if(clear_first)
				mirrorTable[index] = 0;
			else
				mirrorTable[index] =
					(nw<<10) | (sw<<2) | (e<<6) |
					(cnw<<0) | (csw<<4) | (ce<<8) ;
		}}}}}}

	}

	/**
	 * Fills splitMergeTable for all 729 states and then has makeIntoPermutation log any collisions
	 * or gaps.
	 */
	public static void buildSplitMergeTable(){
		int nw=-1;
		int sw=-1;
		int ce=-1;
		int cnw=-1;
		int csw=-1;
		int e=-1;

		for(nw=0;nw<3;nw++){
		for(e=0;e<3;e++){
		for(sw=0;sw<3;sw++){
		for(cnw=0;cnw<3;cnw++){
		for(csw=0;csw<3;csw++){
		for(ce=0;ce<3;ce++){
			int index = 	(nw<<0) | (sw<<4) | (e<<8) |
				(cnw<<2) | (csw<<6) | (ce<<10) ;
			// -1 marks an entry not yet written, which makeIntoPermutation reports as blank.
			splitMergeTable[index]=-1;
			slotTaken[index]=false;
		}}}}}}
		int countSplit=0;
		int countMerge=0;


		for(nw=0;nw<3;nw++){
		for(e=0;e<3;e++){
		for(sw=0;sw<3;sw++){
		for(cnw=0;cnw<3;cnw++){
		for(csw=0;csw<3;csw++){
		for(ce=0;ce<3;ce++){
			int index = 	(nw<<0) | (sw<<4) | (e<<8) |
				(cnw<<2) | (csw<<6) | (ce<<10) ;
			// Centres are tested in the order csw, cnw, ce. isSingle means exactly one centre is 2
			// and the others 0; isDouble means exactly two are 2 and the third is 0.
			boolean isSingle = hasSingleTwo(csw,cnw,ce);
			boolean isDouble = hasTwoTwos(csw,cnw,ce);

			int newnw=nw;
			int newce=ce;
			int newe=e;
			int newcnw=cnw;
			int newcsw=csw;
			int newsw=sw;

			// Split and merge form a swap pair. Take nw=0, sw=1, csw=2: index 16+128=144 maps to
			// nw=sw=1, which is 145. Index 145 has nw==sw, so nw is cleared and it maps back to
			// 144.
			if(csw==2 && isSingle && sw!=0){
				if(nw==0){
                    newnw=newsw=sw;
                }
				if(nw!=0 && nw==sw){
                    newnw=0;
                    newsw=sw;
                }

			}

			// Conditions read the original values while the new* copies accumulate. A later block
			// that also matches overwrites what an earlier one set.
			if(csw==0 && isDouble && sw==0 && e!=0){
				if(nw == e){
                    newnw=0;newsw=0;
                    newe = nw;
                }

				if(nw==0){
                    newnw=e;newsw=0;
                    newe = e;
                }
			}


			if(cnw==2 && isSingle && nw!=0){
				if(e==0){
                    newe=nw;
                    newnw = nw;
                }

				if(e!=0 && e==nw){
                    newe=0;
                    newnw = nw;
                }
			}

			if(cnw==0 && isDouble && nw==0 && sw!=0){

				if(e == sw){
                    newe=0;newnw=0;
                    newsw = e;
                }

				if(e==0){
                    newe=sw;newsw=sw;newnw=0;
                }

			}

			if(ce==2 && isSingle && e!=0){
				if(sw==0){
                    newsw=e;
                    newe = e;
                }

				if(sw!=0 && sw==e){
                    newe = e;
                    newsw = 0;
                }
			}
			if(ce==0 && isDouble && e==0 && nw!=0){
				if(sw==nw){
                    newsw=0;
                    newe=0;
                    newnw = sw;
                }
				if(sw==0){
                    newnw=nw;
                    newe=0;
                    newsw = nw;
                }
			}

			// Centre fields pass through unchanged, so only outer fields differ between index and
			// result.
			int result =	(newnw<<0) | (newsw<<4) | (newe<<8) |
				(newcnw<<2) | (newcsw<<6) | (newce<<10) ;

			splitMergeTable[index]=result;
		}}}}}}

		Log.log("split"+countSplit);
		Log.log("merge"+countMerge);

		// makeIntoPermutation only logs; it does not alter the table.
		makeIntoPermutation(splitMergeTable);
	}

    /**
     * Same split and merge moves as buildSplitMergeTable, followed by outward and inward moves
     * between each outer slot and its centre, special cases, and finally hard-coded states. Blocks
     * later in the loop override earlier ones.
     */
    public static void buildPermutationTable(){
		int nw=-1;
		int sw=-1;
		int ce=-1;
		int cnw=-1;
		int csw=-1;
		int e=-1;

		for(nw=0;nw<3;nw++){
		for(sw=0;sw<3;sw++){
		for(e=0;e<3;e++){
		for(cnw=0;cnw<3;cnw++){
		for(csw=0;csw<3;csw++){
		for(ce=0;ce<3;ce++){
			int index = (nw<<0) | (sw<<4) | (e<<8) |
				(cnw<<2) | (csw<<6) | (ce<<10) ;
			rulePermutation[index]=-1;
			slotTaken[index]=false;
		}}}}}}
		int countu=0;
		int countd=0;


		for(nw=0;nw<3;nw++){
		for(sw=0;sw<3;sw++){
		for(e=0;e<3;e++){
		for(cnw=0;cnw<3;cnw++){
		for(csw=0;csw<3;csw++){
		for(ce=0;ce<3;ce++){
			int index =
				(nw<<0) | (sw<<4) | (e<<8) |
				(cnw<<2) | (csw<<6) | (ce<<10) ;
			boolean isSingle = hasSingleTwo(csw,cnw,ce);
			boolean isDouble = hasTwoTwos(csw,cnw,ce);

			int newnw=nw;
			int newce=ce;
			int newe=e;
			int newcnw=cnw;
			int newcsw=csw;
			int newsw=sw;

			if(csw==2 && isSingle && sw!=0){
				if(nw==0){newnw=sw;newsw=sw;
				}
				if(nw!=0 && nw==sw){newnw=0;newsw=sw;}
			}


			if(csw==0 && isDouble && e!=0 && sw==0){

				if(nw == e){
					newe=nw;newnw=0;newsw=0;
				}

				if(nw==0){
					newe=e;newnw=e;newsw=0;
				}

			}


			if(cnw==2 && isSingle && nw!=0){
				if(e==0){
					newnw=nw;
					newe=nw;
				}
				if(e!=0 && e==nw){
					newe=0;
					newnw=nw;
				}
			}

			if(cnw==0 && isDouble && sw!=0 && nw==0){

				if(e == sw){
					newsw=e;newe=0;newnw=0;
				}

				if(e==0){
					newsw=sw;newe=sw;newnw=0;
				}

			}

			if(ce==2 && isSingle && e!=0){
				if(sw==0){
					newe=e;
					newsw=e;
				}
				if(sw!=0 && sw==e){
					newe=e;
					newsw=0;
				}
			}

			if(ce==0 && isDouble && nw!=0 && e==0){

				if(sw == nw){
					newnw=sw;newsw=0;newe=0;
				}

				if(sw==0){
					newnw=nw;newsw=nw;newe=0;
				}

			}

			// an empty outer slot takes the value of its centre, which is emptied
			if(nw==0){
				if(cnw!=0){
					newnw=cnw;
					// With a lone 2 in cnw and e empty, the 2 is copied into e as well as moved
					// into nw.
					if(isSingle && cnw==2 && ce==0 && csw==0 && e==0){
						newnw=2;
						newe=2;
					}
				}
				newcnw=0;
				countu++;
			}

			if(sw==0){
				if(csw!=0){
					newsw=csw;
					if(csw==2 && isSingle && ce==0 && cnw==0 && nw==0){
						newsw=2;
						newnw=2;
					}
				}
				newcsw=0;
				countu++;
			}

			if(e==0){
				if(ce!=0){
					newe=ce;
					if(ce==2 && isSingle && csw==0 && cnw==0 && sw==0){
						newsw=2;
						newe=2;
					}
				}
				newce=0;
				countu++;
			}

			// an empty centre takes the value of its outer slot, which is emptied
			if(csw==0 && sw!=0){
				// This reverses the outward move above. Outer x with centre 0 becomes outer 0 with
				// centre x, so the two steps swap a value between an outer slot and its centre.
				newsw=0;
				newcsw=sw;
				countd++;
			}

			if(cnw==0 && nw!=0){
				newnw=0;
				newcnw=nw;
				countd++;
			}

			if(ce==0 && e!=0){
				newe=0;
				newce=e;
				countd++;
			}

			// With all outer slots empty and two centres at 2, exactly one outer slot is set to 2,
			// chosen by which centre is 0. This overrides the outward and inward moves.
			if(isDouble && e==0 && sw==0 && nw==0){
				if(ce==0){
					newsw=0;newnw=2;newe=0;
				}
				if(csw==0){
					newsw=0;newnw=0;newe=2;
				}
				if(cnw==0){
					newsw=2;newnw=0;newe=0;
				}
			}

			// A single 2 whose outer slots exactly copy the centres maps to itself. It undoes
			// every earlier change.
			if(isSingle && e==ce && sw==csw && nw==cnw){
				newsw=sw;newnw=nw;newe=e;
				newcsw=csw;newcnw=cnw;newce=ce;
			}

			// fixed mappings for particular states
			if(nw==0 && sw==0 && e==1 && cnw==0 && csw==1 && ce==2){
				newnw=0;newsw=0;newe=1;newcnw=0;newcsw=0;newce=2;
			}
			if(nw==0 && sw==1 && e==0 && cnw==1 && csw==2 && ce==0){
				newnw=0;newsw=1;newe=0;newcnw=0;newcsw=2;newce=0;
			}
			if(nw==1 && sw==0 && e==0 && cnw==2 && csw==0 && ce==1){
				newnw=1;newsw=0;newe=0;newcnw=2;newcsw=0;newce=0;
			}
			if(nw==0 && sw==1 && e==2 && cnw==0 && csw==2 && ce==0){
				newnw=0;newsw=1;newe=1;newcnw=0;newcsw=2;newce=2;
			}
			if(nw==1 && sw==2 && e==0 && cnw==2 && csw==0 && ce==0){
				newnw=1;newsw=1;newe=0;newcnw=2;newcsw=2;newce=0;
			}
			if(nw==2 && sw==0 && e==1 && cnw==0 && csw==0 && ce==2){
				newnw=1;newsw=0;newe=1;newcnw=2;newcsw=0;newce=2;
			}
			if(nw==0 && sw==1 && e==1 && cnw==0 && csw==2 && ce==0){
				newnw=0;newsw=1;newe=0;newcnw=0;newcsw=2;newce=1;
			}
			if(nw==1 && sw==0 && e==1 && cnw==0 && csw==0 && ce==2){
				newnw=0;newsw=0;newe=1;newcnw=1;newcsw=0;newce=2;
			}
			if(nw==1 && sw==1 && e==0 && cnw==2 && csw==0 && ce==0){
				newnw=1;newsw=0;newe=0;newcnw=2;newcsw=1;newce=0;
			}
			if(nw==0 && sw==2 && e==1 && cnw==0 && csw==2 && ce==0){
				newnw=0;newsw=2;newe=0;newcnw=0;newcsw=2;newce=1;
			}
			if(nw==1 && sw==0 && e==2 && cnw==0 && csw==0 && ce==2){
				newnw=0;newsw=0;newe=2;newcnw=1;newcsw=0;newce=2;
			}
			if(nw==2 && sw==1 && e==0 && cnw==2 && csw==0 && ce==0){
				newnw=2;newsw=0;newe=0;newcnw=2;newcsw=1;newce=0;
			}
			if(nw==0 && sw==2 && e==2 && cnw==2 && csw==2 && ce==0){
				newnw=2;newsw=2;newe=0;newcnw=2;newcsw=2;newce=0;
			}
			if(nw==2 && sw==0 && e==2 && cnw==0 && csw==2 && ce==2){
				newnw=0;newsw=2;newe=2;newcnw=0;newcsw=2;newce=2;
			}
			if(nw==2 && sw==2 && e==0 && cnw==2 && csw==0 && ce==2){
				newnw=2;newsw=0;newe=2;newcnw=2;newcsw=0;newce=2;
			}
			if(nw==0 && sw==0 && e==1 && cnw==2 && csw==2 && ce==0){
				newnw=0;newsw=2;newe=0;newcnw=0;newcsw=0;newce=1;
			}
			if(nw==1 && sw==0 && e==0 && cnw==0 && csw==2 && ce==2){
				newnw=0;newsw=0;newe=2;newcnw=1;newcsw=0;newce=0;
			}
			if(nw==0 && sw==1 && e==0 && cnw==2 && csw==0 && ce==2){
				newnw=2;newsw=0;newe=0;newcnw=0;newcsw=1;newce=0;
			}
			if(nw==0 && sw==0 && e==2 && cnw==0 && csw==2 && ce==0){
				newnw=2;newsw=0;newe=0;newcnw=0;newcsw=2;newce=0;
			}
			if(nw==2 && sw==0 && e==0 && cnw==0 && csw==0 && ce==2){
				newnw=0;newsw=2;newe=0;newcnw=0;newcsw=0;newce=2;
			}
			if(nw==0 && sw==2 && e==0 && cnw==2 && csw==0 && ce==0){
				newnw=0;newsw=0;newe=2;newcnw=2;newcsw=0;newce=0;
			}

			int result = 	(newnw<<0) | (newsw<<4) | (newe<<8) |
				(newcnw<<2) | (newcsw<<6) | (newce<<10) ;

			rulePermutation[index]=result;
		}}}}}}

		Log.log("U"+countu);
		Log.log("D"+countd);

		// Gaps and collisions are only logged; rulePermutation is kept as computed.
		makeIntoPermutation(rulePermutation);
	}

	/**
	 * True when exactly one argument is 2 and the other two are 0. A 1 anywhere gives false.
	 */
	public static boolean hasSingleTwo(int a, int b, int c){
		if(a==2 && b==0 && c==0) return true;
		if(a==0 && b==2 && c==0) return true;
		if(a==0 && b==0 && c==2) return true;
		return false;
	}

	/**
	 * True when exactly two arguments are 2 and the third is 0. Three 2s, or any 1, gives false.
	 */
	public static boolean hasTwoTwos(int a, int b, int c){
		if(a==2 && b==2 && c==0) return true;
		if(a==0 && b==2 && c==2) return true;
		if(a==2 && b==0 && c==2) return true;
		return false;
	}


	/**
	 * Walks every valid source and marks its destination in slotTaken. A destination already
	 * marked is logged together with every source that reaches it, so a duplicate target shows up
	 * once per later source that hits it.
	 */
	public static void makeIntoPermutation(int[] rule_table){
		Log.log("makeIntoPermutation");
		int unused_count=729;


		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){
			int src = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;
			// Only the 729 valid indices are cleared, and only those are read afterwards.
			slotTaken[src]=false;
		}}}}}}

		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){
			int src = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;


			int dest = rule_table[src];

			if(dest==-1)
				Log.log("PROBLEM - blank!");
			else{
				// The first source to reach a destination claims it; later ones are only reported.
				if(slotTaken[dest]){
				Log.log("PROBLEMS:   nw:"+nw+" sw:"+sw+" e:"+e+" cnw:"+cnw+" csw:"+csw+" ce:"+ce);
				Log.log("...maps to: nw:"+(dest&3)+" sw:"+((dest>>4)&3)+" e:"+((dest>>8)&3)
				+" cnw:"+((dest>>2)&3)+" csw:"+((dest>>6)&3)+" ce:"+((dest>>10)&3)+"... which is taken.");
				reportCollisionSource(dest,rule_table);
				}else{ slotTaken[dest]=true;unused_count--;}
			}



		}}}}}}
		// Must run after the marking loop, since it reads the slotTaken left by it.
		reportUnallocated(rule_table);
	}


	/**
	 * Logs each valid state that no source maps to. A table that is a true permutation logs
	 * nothing here.
	 */
	public static void reportUnallocated(int[] rule_table){
		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){


			int test = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;
			if(!slotTaken[test])
				Log.log("UNALLOCATED:   nw:"+nw+" sw:"+sw+" e:"+e+" cnw:"+cnw+" csw:"+csw+" ce:"+ce);

		}}}}}}
	}

	/**
	 * Scans all valid sources, so the output includes the source that claimed dest first as well
	 * as the colliding one.
	 */
	public static void reportCollisionSource(int dest,int[] rule_table){
		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){
			int src = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;
			if(dest==rule_table[src]){
				Log.log("   ...by:   nw:"+nw+" sw:"+sw+" e:"+e+" cnw:"+cnw+" csw:"+csw+" ce:"+ce);
				}
		}}}}}}
	}


	/**
	 * Rewrites the table in place so each destination points back to its source. Example:
	 * input[1]=1024 becomes input[1024]=1.
	 */
	public static void invertPermutation(int[] input){
		// A copy is needed because writing input[dest] would otherwise change entries still to be
		// read as sources.
		int[] input_clone = new int[input.length];


		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){

			int src = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;

			input_clone[src]=input[src];
		}}}}}}


		for(int nw=0;nw<3;nw++){
		for(int sw=0;sw<3;sw++){
		for(int e=0;e<3;e++){
		for(int cnw=0;cnw<3;cnw++){
		for(int csw=0;csw<3;csw++){
		for(int ce=0;ce<3;ce++){
			int src = (nw<<0) | (sw<<4) | (e<<8) |
			(cnw<<2) | (csw<<6) | (ce<<10) ;
			int dest = input_clone[src];

			// If two sources share a destination, the later one in loop order wins. A destination
			// no source reaches keeps its old value. A -1 entry makes this index out of bounds and
			// throws.
			input[dest]=src;

		}}}}}}

	}
}
