% A registration is accepted when the credential's issuer signed it, its subject signed the
% transaction, the subject is of age, and the zk_student proof holds.
accept(Form) :-
    extract(Form, verifiable_credential, VC),
    extract(VC, didIssuer, Iss), resolve(Iss, IssDoc), extract(IssDoc, pk, IssKey),
    verify_signature(VC, IssKey),
    extract(VC, didSubject, Sub), resolve(Sub, SubDoc), extract(SubDoc, pk, SubKey),
    verify_signature(Form, SubKey),
    extract(VC, birthDate, B), calculateAge(B, Age), Age >= 18,
    extract(Form, username, U), print(U),
    zk_student(Form).
zk_student(Form) :-
    extract(Form, credentialType, student_id_card),
    extract(Form, size, Size),
    Size >= 100.
