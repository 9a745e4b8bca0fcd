/*
 * Loads a session by id through SessionRepository and turns an absent one into
 * ResourceNotFoundException naming the id.
 */
package com.jaltanex.ember.session.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.repository.SessionRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SessionService {

    private final SessionRepository sessionRepository;

    /**
     * Callers get either the session or an exception, never null.
     */
    public Session findById(String sessionId) {
        return sessionRepository.findById(sessionId)
                .orElseThrow(() -> new ResourceNotFoundException("Session not found: " + sessionId));
    }
}
