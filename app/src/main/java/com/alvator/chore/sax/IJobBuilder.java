package com.alvator.chore.sax;

import ambience.etl.chore.ChoreFileObject;

import com.alvator.chore.model.Job;

import java.io.IOException;

/**
 * Interface for classes that create jobs. New builders can be added using
 * JobLoader.registerJobBuilder(extension, jobbuilder).
 * 
 */

public interface IJobBuilder {

	/**
	 * Main method for building a job.
	 * 
	 * @return the new Job
	 */

	public Job build(ChoreFileObject fileObject) throws IOException;

}
