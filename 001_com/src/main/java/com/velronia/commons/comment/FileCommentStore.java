/*
 * Maps each commented file to its own XML record inside a caller-given store directory and loads
 * or saves FileComment objects there. Both paths derive the record location through
 * getCommentFile. save deletes the record for blank text; otherwise it reloads any existing record
 * so that its stored fields survive, then overwrites author and comment.
 */
package com.velronia.commons.comment;

import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.ByteEncoder;

import java.io.File;

public final class FileCommentStore {
	
	private static FileCommentStore instance = null;
	
	private FileCommentStore() {
		
	}
	
	/**
	 * Lazily creates one shared instance on the first call.
	 */
	public static FileCommentStore getInstance() {
		if ( instance == null ) {
			instance = new FileCommentStore();
		}
		
		return instance;
	}
	
	private static File getCommentFile(File commentStoreDir, File file) {
		// Combining the encoded absolute path, its hashCode and the bare name keeps same-named
		// files in different directories apart.
		final String urlEncoded = ByteEncoder.toText( ByteEncoder.encode( file.getAbsolutePath().getBytes() ));
		String name = urlEncoded + "_" + file.getAbsolutePath().hashCode() + "_" + file.getName();
		return new File( commentStoreDir, name + ".xml" );
	}
	
	public final FileComment load(File commentStoreDir, File file) {
		File commentFile = getCommentFile( commentStoreDir, file);
		if ( !commentFile.exists() ) {
			return null;
		}
		
		FileComment comment = new FileComment();
		// A record that exists but cannot be read yields null, the same as no record at all.
		if ( comment.loadFromFile( commentFile ) ) {
			return comment;
		} else {
			return null;
		}
	}

	public final void save(File commentStoreDir, File file, String comment, String author) {
		// A null comment, or one that normalizes to empty, removes the record instead of saving
		// it.
		if ( comment == null || CommonUtils.normalize(comment, false).length() == 0 ) {
			File commentFile = getCommentFile( commentStoreDir, file);
			commentFile.delete();
			return ;
		}
		
		// Reloading keeps the stored creationDate and html flag rather than resetting them.
		FileComment fileComment = this.load(commentStoreDir, file);
		if ( fileComment == null ) {
			fileComment = new FileComment();
		}
		
		fileComment.setAuthor(author);
		fileComment.setComment(comment);
		
		fileComment.saveToFile( getCommentFile( commentStoreDir, file ));
	}
	
}
