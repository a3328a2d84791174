/*
 * A conjugate-gradient minimizer using Polak–Ribière direction updates. frprmin repeatedly calls
 * linmin along the current search direction. linmin brackets a minimum with mnbrak and refines it
 * with brent, and both evaluate the objective along the line through f1dim. The objective and
 * gradient come from f and df, which are package-visible and non-final and so can be overridden.
 * As written, f returns 0 and df returns a zero vector. A NaN from f is treated as an
 * out-of-bounds point whenever bounds is non-null.
 */
package beldetia.calculations.clean;

public class FRPRMinimalization {
   boolean Time_Check = true;
   /**
    * frprmin stops once the current time exceeds limit plus Time_Limit, so limit is read as a
    * start timestamp in milliseconds. With the default of 5000, optimization halts about 5 s after
    * limit.
    */
   long    Time_Limit = 5000;
   boolean Debug      = false;
   int    ITMAX_frprmin = 300;
   int    ITMAX_brent   = 100;

   /**
    * GOLD is the ratio by which mnbrak extends a bracket. EPS keeps the relative tolerance tests
    * meaningful when values are near zero.
    */
   static double GOLD = 1.618034;
   static double EPS = 1.0e-10;

   double frprmin(double [] point, double[][] bounds, double gtol, int [] iteration, double[] planes, long limit) throws Exception {
      int its,j,n=point.length;
      double fret=0;
      double gg,gam;
      double fp = f(point);
      double g[] = new double[n];
      double p[] = new double[n];
      double h[] = new double[n];
      // dggbuf serves as the search direction handed to linmin. It starts as the negative
      // gradient, and linmin scales it in place.
      double dggbuf[] = df(point,planes);
      for (j=0;j<n;j++) {
         g[j] = -dggbuf[j];
         h[j]=g[j];
         dggbuf[j]=h[j];
      }
      for (its=0;its<ITMAX_frprmin;its++) {
	if (Time_Check && System.currentTimeMillis()-Time_Limit>limit){
	  if (Debug) System.err.println("Time limit reached in Optimization.");
	  // Setting its to the cap lets the current pass run one last line minimization, after which
	  // the loop ends.
	  its=ITMAX_frprmin;
	}
	iteration[0] = its;
	fret = linmin(point,dggbuf,bounds);
	// This is a relative convergence test. For example, fret=1.0, fp=1.001 and gtol=1e-3 give
	// 0.002 < 0.002001, so it returns.
	if (2.0*Math.abs(fret-fp) < gtol*(Math.abs(fret)+Math.abs(fp)+EPS) ) {
	  return fret;
	}
	fp = f(point);
	dggbuf = df(point,planes);
	gg=0;
	gam=0;
	for (j=0;j<n;j++) {
	  gg += g[j]*g[j];
	  // g holds the negated old gradient, so this sums (newGrad − oldGrad)·newGrad. Dividing by gg
	  // then gives the Polak–Ribière factor.
	  gam += (dggbuf[j] +g[j])*dggbuf[j];
	}
	// A zero old gradient means a stationary point was already reached, and returning here avoids
	// dividing by zero.
	if (gg == 0.0) {
	  return fret;
	}
	gam /= gg;
	for (j=0;j<n;j++) {
	  g[j] = -dggbuf[j];
	  h[j] = g[j] + gam*h[j];
	  dggbuf[j] = h[j];
	}
      }
      if (Debug) System.err.println(" Iteration limit reached in frprmn");
      return fret;
   }

   /**
    * Minimizes f along xi starting from p. p is moved to the minimum, xi becomes the displacement
    * actually taken, and the value there is returned. bounds is only tested for null.
    */
   double linmin(double [] p, double [] xi, double[][] bounds) throws Exception {
      int j;
      double brent_tol = 2.0e-10;
      double reset = 0;
      int n=p.length;
      double ncom[]=new double[n],pcom[]=new double[n];
      for (j=0;j<n;j++) {
	 pcom[j] = p[j];
	 ncom[j] = xi[j];
      }
      double brent_ax[] = new double[3];
      double brent_fax[] = new double[3];
      double brent_xmin[] = new double[2];

      brent_ax[0] = 0;        //initial minimum borders
      brent_ax[1] = 1.0;
      // initialise last bound to something acceptable
      // step it backwards if not acceptable
      while ( (bounds!=null) && Double.isNaN(f1dim(brent_ax[1],pcom,ncom)) ) {
         brent_ax[1] = brent_ax[1]/2.0;
      }
      // tolerance
      brent_xmin[0] = 0;
      // brent_xmin[1] is brent's fractional tolerance, and brent_xmin[0] receives the step length
      // of the minimum.
      brent_xmin[1] = brent_tol; 

      mnbrak(brent_ax,brent_fax,pcom,ncom,bounds);
      double retvalue = brent(brent_ax,brent_xmin,pcom,ncom);

      for (j=0;j<n;j++) {
         xi[j] *= brent_xmin[0];
         p[j] += xi[j];
      }
      return retvalue;
   }
   
   double f1dim(double x, double p[], double xi[]) throws Exception {
      int j;
      int n = p.length;
      double f,xt[];

      xt=new double[n];
      for (j=0;j<n;j++) {
	 xt[j] = p[j] + x*xi[j];
      }
      f = f(xt);
      return f;
   }

   
   /**
    * Brackets a minimum along the line. It leaves three abscissae in ax, with values in fa, where
    * the middle value is not above the third.
    */
   void mnbrak(double ax[], double fa[], double pcom[], double ncom[], double[][] bounds) throws Exception {
      double ulim,u,r,q,fu,dum;
      int glimit = 100;
      double tiny = 1.0e-20;

      fa[0]=f1dim(ax[0],pcom,ncom);  // initial minimum bracket size
			             // check if inside bounds
      fa[1]=f1dim(ax[1],pcom,ncom); // second bound
				   // check if inside bounds
      if (fa[1] > fa[0]) {       //swap the two minimums if bound one
	 dum=ax[0];    // is bigger than bound one
	 ax[0]=ax[1];
	 ax[1]=dum;
	 dum=fa[1];
	 fa[1]=fa[0];
	 fa[0]=dum;
      }
      double step = GOLD;
      ax[2]=ax[1] + step*(ax[1] - ax[0]);  // caclculate next interval

      // shrink the step while the function is undefined there
      while ( (bounds!=null) && Double.isNaN(fa[2]=f1dim(ax[2],pcom,ncom)) ) {
         step /= 2.0;
         ax[2]=ax[1] + step*(ax[1] - ax[0]);
      }
      if (bounds == null) {
         fa[2]=f1dim(ax[2],pcom,ncom);
      }
      while (fa[1] > fa[2]) { // main loop. Two vacant points.
	 // A parabola is fitted through the three points. tiny keeps the denominator away from zero
	 // while keeping the sign of q−r.
	 r=(ax[1]-ax[0])*(fa[1]-fa[2]);  // fit parabola
	 q=(ax[1]-ax[2])*(fa[1]-fa[0]);
	 u=ax[1]-((ax[1]-ax[2])*q-(ax[1]-ax[0])*r)/
	   (2.0*sign(Math.max(Math.abs(q-r),tiny),q-r));

	 // calculate limits

	 ulim=ax[1]+glimit*(ax[2]-ax[1]);

	 if ((ax[1]-u)*(u-ax[2]) > 0.0) { // quadratic step is between points,
	    fu=f1dim(u,pcom,ncom);        // check if function-value is bigger,
	    if (fu < fa[2]) {                // or if it is smaller than central point       // minimum BETWEEN 1 and 2
	       ax[0] = ax[1];
	       ax[1] = u;
	       fa[0] = fa[1];
	       fa[1] = fu;
               return; 
	    } else if (fu > fa[1]) {               // maximum BETWEEN 1 and 2
	       ax[2]=u;
	       fa[2]=fu;
               return; 
	    }
	    u=ax[2]+GOLD*(ax[2]-ax[1]);  // otherwise calculate next point
	    fu=f1dim(u,pcom,ncom);
	 } else if ((ax[2]-u)*(u-ulim) > 0.0) { // parabolic fit is between this central 
                                              // and next points
	    fu=f1dim(u,pcom,ncom);
	    if (fu < fa[2]) {
	       ax[1]=ax[2];
	       ax[2]=u;
	       u=ax[2]+GOLD*(ax[2]-ax[1]);
	       fa[1]=fa[2];
	       fa[2]=fu;
	       fu=f1dim(u,pcom,ncom);
	    }
	 } else if ((u-ulim)*(ulim-ax[2]) >= 0.0) {
	    u=ulim;
	    fu=f1dim(u,pcom,ncom);
	 } else {
	    u=ax[2]+GOLD*(ax[2]-ax[1]);
	    fu=f1dim(u,pcom,ncom);
	 }
	 ax[0]=ax[1];         // check function point
	 ax[1]=ax[2];         // reassign next points
	 ax[2]=u;
	 fa[0]=fa[1];
	 fa[1]=fa[2];
	 fa[2]=fu;
      }

   }

   /**
    * Returns |a| carrying the sign of b, with zero counted as positive.
    */
   static double sign(double a, double b) {
      return b >= 0.0 ? Math.abs(a) : -Math.abs(a);
   }

   /**
    * Brent's method on the bracket ax. It combines parabolic steps with golden-section steps,
    * stores the minimizing abscissa in xmin[0] and returns f there.
    */
   double brent(double ax[], double xmin[], double pcom[], double ncom[]) throws Exception {
      int iter;
      double a,b,d=0.0,etemp,fu,fv,fw,fx,p,q,r,tol1,tol2,u,v,w,x,xm;
      double e=0.0;

      // cgold equals 2 − GOLD, which is the golden-section fraction.
      double cgold = .381966;

      a=(ax[0] < ax[2] ? ax[0] : ax[2]); 
      b=(ax[0] > ax[2] ? ax[0] : ax[2]);
      x=w=v=ax[1];
      fw=fv=fx=f1dim(x,pcom,ncom);
      for (iter=0;iter<ITMAX_brent;iter++) {
	 xm=0.5*(a+b);
	 tol2=2.0*(tol1=xmin[1]*Math.abs(x)+EPS);
	 // Stops once x is within tol2 of the bracket centre and the bracket is narrow enough.
	 if (Math.abs(x-xm) <= (tol2-0.5*(b-a))) {
	    xmin[0]=x;
	    return fx;
	 }
	 if (Math.abs(e) > tol1) {
	    r=(x-w)*(fx-fv);
	    q=(x-v)*(fx-fw);
	    p=(x-v)*q-(x-w)*r;
	    q=2.0*(q-r);
	    if (q > 0.0) p = -p;
	    q=Math.abs(q);
	    etemp=e;
	    e=d;
	    // The parabolic step is rejected if it is not smaller than half the step before last, or
	    // if it falls outside (a, b). A golden-section step is used instead.
	    if ( (Math.abs(p) >= Math.abs(0.5*q*etemp)) ||
		 (p <= q*(a-x)) || (p >= q*(b-x)) ) 
	      d=cgold*(e=(x >= xm ? a-x : b-x));
	    else {
	       d=p/q;
	       u=x+d;
	       if (u-a < tol2 || b-u < tol2)
		 d=sign(tol1,xm-x);
	    }
	 } else {
	    d=cgold*(e=(x >= xm ? a-x : b-x));
	 }
	 // Every trial step is at least tol1 long, so u never coincides with x.
	 u=(Math.abs(d) >= tol1 ? x+d : x+sign(tol1,d));
	 fu = f1dim (u,pcom,ncom);
	 if (fu <= fx) {
	    if (u >= x) a=x; else b=x;
	    v=w; w=x; x=u;
	    fv=fw; fw=fx; fx=fu;
	 } else {
	    if (u < x) a=u; else b=u;
	    if ((fu <= fw) || (Math.abs(w-x) < EPS) ) {
	       v=w; w=u;
	       fv=fw; fw=fu;
	    }
	    else if ( (fu <= fv) || (v == x) || (v == w) ) {
	       v=u; 
	       fv=fu;
	    }
	 }
      }
      xmin[0]=x;
      if (Debug) System.err.println("Iteration limit reached in brent");
      return fx;
   }

   double f(double []x) throws Exception {
     return 0;
   }

   double [] df(double [] x, double [] y) {
     double []r=new double[x.length];
     return r;
   }

   /**
    * Scans from the last element back to the first. An empty array throws
    * ArrayIndexOutOfBoundsException.
    */
   static double min(double [] x) {
     double r=x[x.length-1];
     for(int i=x.length-2;i>=0;--i) {
       r=(x[i]<r?x[i]:r);
     }
     return r;
   }
}
