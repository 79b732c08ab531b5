# Stand-in test pictures: draws simple cartoon faces (a light ellipse on a dark background with
# dark eyes, nose and mouth) for the face tests, since no real photos are shipped. Writes
# src/test/resources/faces/*.png, 640x480 RGB, byte-identical on every run. Needs only numpy.
# Run from anywhere: /usr/bin/python3 stubs/models/make_faces.py
#
# Pictures are what the (unmirrored) front camera sees. "Turned left" means the person turned to
# their own left, so the features move toward the image's right (nose most): the landmark yaw
# (nose right of the eye midpoint) is positive, as ML Kit's headEulerAngleY is for the enrollment
# LEFT pose (yaw 12..35). "Turned right" is the mirror case (yaw negative).
#   a_front, a_front2 (same face, shifted and 8% bigger), a_left, a_right: person A, warm skin
#   a_close: person A nearer the camera, three quarters of the picture's height
#   b_front: person B, A's skin tone, eyebrows, rounder eyes, wider mouth, dark hair
#   blank: background only, no face
import os, struct, zlib
import numpy as np

W, H, SS = 640, 480, 4  # picture size and supersampling factor (anti-aliased edges)
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../src/test/resources/faces")
BG = (58, 52, 48)
DARK = (30, 22, 24)


def png(path, rgb):
    raw = b"".join(b"\x00" + rgb[y].tobytes() for y in range(rgb.shape[0]))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    ihdr = struct.pack(">IIBBBBB", rgb.shape[1], rgb.shape[0], 8, 2, 0, 0, 0)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def picture(face=None):
    ys, xs = np.mgrid[0:H * SS, 0:W * SS].astype(np.float32) / SS
    img = np.empty((H * SS, W * SS, 3), np.float32)
    img[:] = BG
    img += (ys / H * 14.0)[..., None]  # gentle vertical gradient

    def ell(cx, cy, rx, ry, col):
        m = ((xs - cx) / rx) ** 2 + ((ys - cy) / ry) ** 2 <= 1.0
        img[m] = col

    if face:
        cx, cy, a, b = face["cx"], face["cy"], face["a"], face["b"]
        P = lambda u, v: (cx + u * a, cy + v * b)  # face-relative coordinates to pixels
        if face.get("hair"):
            ell(cx, cy - 0.12 * b, 1.08 * a, 1.0 * b, face["hair"])
        ell(cx, cy, a, b, face["skin"])
        t = face["turn"]  # +1 turned left (features to image right), -1 turned right, 0 front
        eu, gap, nu, mu = 0.15 * t, 0.38 - 0.05 * abs(t), 0.30 * t, 0.16 * t
        ew, eh = face["eye"]
        for side in (-1, 1):
            shrink = 0.75 if side == t else 1.0  # the eye on the far side looks narrower
            ell(*P(eu + side * gap, -0.25), ew * a * shrink, eh * b, DARK)
            if face.get("brows"):
                ell(*P(eu + side * gap, -0.40), 0.15 * a * shrink, 0.025 * b, DARK)
        ell(*P(nu, 0.10), 0.07 * a, 0.11 * b, DARK)
        ell(*P(mu, 0.45), face["mouth"] * a * (1 - 0.12 * abs(t)), 0.05 * b, DARK)
    img = img.reshape(H, SS, W, SS, 3).mean(axis=(1, 3))
    return np.clip(np.rint(img), 0, 255).astype(np.uint8)


A = dict(cx=320, cy=240, a=100, b=130, skin=(232, 190, 160), eye=(0.13, 0.06), mouth=0.30, turn=0)
B = dict(cx=316, cy=244, a=104, b=124, skin=A["skin"], eye=(0.12, 0.09), mouth=0.38, turn=0,
         brows=True, hair=(20, 16, 14))
os.makedirs(OUT, exist_ok=True)
for name, face in [("a_front", A), ("a_front2", dict(A, cx=342, cy=228, a=108, b=140)),
                   ("a_left", dict(A, a=96, turn=1)), ("a_right", dict(A, a=96, turn=-1)),
                   ("a_close", dict(A, a=120, b=180)), ("b_front", B), ("blank", None)]:
    png(os.path.join(OUT, name + ".png"), picture(face))
    print(name)
