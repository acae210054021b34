package com.sellarix.git.example;

import com.sellarix.git.PaGit;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CherryPickExample {
	
	protected final static Logger logger = LoggerFactory.getLogger(CherryPickExample.class);
	
	private static final String REPOSITORY = "D:\\Projekte\\ide_test\\71c01\\proalpha\\.git";
	
	public static void main(String[] args) {
		
		logger.info("Start");
		long start = System.currentTimeMillis();

		try {			
			try (FileRepository repo = new FileRepository(new File(REPOSITORY));) {
				Git git;
				
				git = new Git(repo);
				PaGit.init(git);
				
			}			
		} catch (Exception e) {
			logger.error("General exception during example run.", e);
		} finally {
			PaGit.getInstance().getGit().close();
		}

		if (logger.isInfoEnabled()) {
			logger.info("End: {} ", Long.toString(System.currentTimeMillis() - start));
		}

	}

}
