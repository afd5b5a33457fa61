/*
 * Holds a normal distribution as a mean, a variance and a standard deviation. The constructors and
 * upGaussian derive std as sqrt(var), but each setter changes only its own field, so setVar leaves
 * std stale. The default variance 0.002 gives a std of about 0.0447.
 */
package com.belnezo.indoor.locating.sdk;

public  class Gaussian {
	double mean;
	double std;
	double var;
	public double getMean() {
		return mean;
	}
	public void setMean(double dMean) {
		this.mean = dMean;
	}
	public double getStd() {
		return std;
	}
	public void setStd(double dStd) {
		this.std = dStd;
	}
	public double getVar() {
		return var;
	}
	public void setVar(double dVariance) {
		this.var = dVariance;
	}

	public void upGaussian(double dMean, double dVariance) {
		this.var = dVariance;
		this.mean = dMean;
		this.std = Math.sqrt(dVariance);
		}
		
	Gaussian()
	{
		this.mean = 0;
		this.var = 0.002;
		this.std = Math.sqrt(this.var);
	}
	Gaussian(double dMean, double dVariance, double dStd)
	{
		this.mean = dMean;
		this.var = dVariance;
		this.std = dStd;
	}
	Gaussian(double dMean, double dVariance)
	{
		this.mean = dMean;
		this.var = dVariance;
		this.std = Math.sqrt(dVariance);
	}
}
